/*
 * Registers a download record for the skin the detail page shows, then forwards that record's
 * changes to the page. onCreate reads the file path and title from the page arguments. It does
 * nothing when either is empty, when the skin is the default one, or when the download manager
 * already has a record for the path. Otherwise it builds a skin download for the server URL and,
 * when both the downloaded file and the unpacked skin file exist, marks the record finished at
 * full size before adding it. handleMessage then passes on only download-change messages for this
 * page's own path.
 */
package com.torbedor.iReader.ui.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

import java.io.File;

/**
 * The skin detail page's presenter. Before the page reads its download record it makes sure the
 * skin it shows (named by the page's title, downloaded to its file path) has one: the skin's file
 * on the app's server ({@code /api/skin/download?name=}), already done when it was downloaded and
 * unpacked before. Then it hands the page every change of that download.
 */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    /**
     * Path of the skin's file, and the key that both methods use to find its record in the
     * download manager.
     */
    private String filePath;

    public ThemeDetailPresenter(ThemeDetailFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = mView.getArguments();
        if (args == null) {
            return;
        }
        filePath = args.getString(ThemeDetailFragment.ARG_FILE_PATH);
        String name = args.getString(ThemeDetailFragment.ARG_TITLE);
        FileDownloadManager manager = FileDownloadManager.getInstance();
        // Skipping when a record already exists keeps a reopened page from replacing the state of
        // a running or finished download.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name) || ITheme.DEFAULT_SKIN_NAME.equals(name)
                || manager.getProperty(filePath) != null) {
            return;
        }
        // The name is URL-encoded, so a skin name with spaces or non-ASCII characters stays a
        // single query value.
        String url = URL.appendURLParamNoSign(URL.URL_BASE_PHP + "/api/skin/download?name=" + Uri.encode(name));
        FileDownloadInfor skin = new FileDownloadInfor(FileDownloadInfor.TYPE_SKIN, filePath, 0, url, null,
                name, "", "", null, null, 0, name, false, null, null, null);
        // Both the file and the unpacked zy.skin must exist; a file that is downloaded but not
        // unpacked keeps the record's starting state.
        if (FILE.isExist(filePath) && FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(name) + File.separator + "zy.skin")) {
            // Total and downloaded size are both set to the file's length, so progress reads as
            // full, for example 2 MB of 2 MB.
            skin.mDownload_INFO.fileTotalSize = new File(filePath).length();
            skin.mDownload_INFO.downloadSize = skin.mDownload_INFO.fileTotalSize;
            skin.mDownload_INFO.downloadStatus = DOWNLOAD_INFO.STATUS_DONE;
        }
        manager.add(skin);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != FileDownloadManager.MSG_DOWNLOAD_CHANGED) {
            return super.handleMessage(msg);
        }
        DOWNLOAD_INFO info = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
        // The record is looked up again by path, so the page gets the manager's own record rather
        // than the info carried in the message.
        FileDownloadInfor skin = info == null ? null : FileDownloadManager.getInstance().getProperty(info.filePathName);
        // Returning false leaves unhandled any message for another skin, a path the manager does
        // not know, or a detached page.
        if (skin == null || !info.filePathName.equals(filePath) || !isViewAttached()) {
            return false;
        }
        mView.onDownloadInfoChanged(skin);
        return true;
    }
}
