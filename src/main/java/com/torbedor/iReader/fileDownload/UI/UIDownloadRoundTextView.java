/*
 * Maps a download's state onto the label and fill of the progress text view it extends.
 * setDownload picks one branch per call, checked in order, and sets both the text and the fill
 * percent.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * The rounded download button of a skin or font: it says what a tap does (download, continue,
 * use) or that the file is in use, and fills with the download's progress.
 */
public class UIDownloadRoundTextView extends UIDownloadStatusTextView {

    public UIDownloadRoundTextView(Context context) {
        super(context);
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows a download of {@code status} (a DOWNLOAD_INFO status) at {@code progress} (0 to 1);
     * a running download shows {@code progressText} ("1.2M/3.4M"), a file in use says so.
     */
    public void setDownload(int status, double progress, String progressText, boolean isUsing) {
        // In use wins over any status, so a file in use shows full even while a new download of it
        // is running.
        if (isUsing) {
            setText(R.string.theme_status_using);
            setProgress(100);
        } else if (status == DOWNLOAD_INFO.STATUS_DONE) {
            setText(R.string.theme_status_apply);
            setProgress(100);
        } else if (status == DOWNLOAD_INFO.STATUS_DOWNLOADING) {
            setText(progressText == null || progressText.isEmpty()
                    ? getResources().getString(R.string.theme_status_downloading) : progressText);
            // The fraction becomes a whole percent by truncation, so 0.375 shows 37; the value is
            // used as given, not clamped.
            setProgress((int) (progress * 100));
        } else if (status == DOWNLOAD_INFO.STATUS_PAUSED) {
            setText(R.string.theme_status_continue);
            setProgress((int) (progress * 100));
        } else {
            // Any other status, such as a failed or never-started download, offers a fresh
            // download at 0.
            setText(R.string.theme_status_download);
            setProgress(0);
        }
    }
}
