/*
 * Turns share requests from the app into ACTION_SEND intents shown in the system chooser: the app
 * itself, a book, a web page or a reader's note. Every path that starts from an Activity ends in
 * sendText, which returns whether a chooser could be opened, so callers can fall back or report
 * failure. The three-argument shareAPk falls back to the context-only shareAPk. Notes that carry a
 * card type go to UIShareCard before any chooser. The one instance also keeps the last WeChat
 * result code given to setSharedStatus.
 */
package com.torbedor.iReader.Platform.Share;
import org.json.JSONObject;
import android.text.TextUtils;
import android.app.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.app.APP;

import java.io.File;

/**
 * Entry point for sharing from the app. {@link #shareAPk()} recommends the app itself through the
 * system share sheet.
 */
public class Share {

    /**
     * Eager singleton behind a private constructor, so every caller shares this instance and its
     * sharedStatus.
     */
    private static final Share INSTANCE = new Share();

    private Share() {
    }

    public static Share getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the system share sheet with a plain-text recommendation of the app (its label and
     * package name). Does nothing when no app can receive the text.
     */
    public void shareAPk() {
        // Uses the application context rather than an Activity, so it works with no screen in
        // front, and returns silently while that context is not yet set.
        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, label);
        send.putExtra(Intent.EXTRA_TEXT, label + " (" + context.getPackageName() + ")");
        Intent chooser = Intent.createChooser(send, label);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a non-Activity
        // context; without it the call throws instead of opening the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // nothing can share text on this device
        }
    }

    /**
     * The server's "set up sharing" task. Sharing goes through the system share sheet, which needs
     * no set-up, so there is nothing to do.
     */
    public void init(Context context) {
    }


    /**
     * Shares a book through the system share sheet: its name (when given) and its id.
     * {@code type} and {@code pos} label the share (see {@link ShareUtil}). {@code listener}
     * (may be null) is told once the share sheet is open.
     */
    public void shareBook(Activity activity, String bookId, String bookName, String type, String pos,
                          OnShareSuccessListener listener) {
        // An empty or null name gives the shorter text with only the id. For example, name "Foo"
        // and id "12" give the longer text with 《Foo》 and 12.
        String text = TextUtils.isEmpty(bookName)
                ? "推荐一本书（书号 " + bookId + "）"
                : "推荐一本书：《" + bookName + "》（书号 " + bookId + "）";
        // The listener is told only when sendText returned true, meaning the chooser was started,
        // not that the user finished sharing.
        if (sendText(activity, bookName, text, null) && listener != null) {
            listener.onShareSuccesss();
        }
    }

    /**
     * Shares a web page described by {@code share} (keys "title", "content", "url", see
     * BookListDetailHelper.buildShareJson) through the system share sheet.
     */
    public void shareWeb(Activity activity, JSONObject share, ShareParams params) {
        // optString gives "" for a missing key. A missing title with url "u" gives "\n\nu", which
        // trims to "u", while a missing content between title "T" and url "u" leaves "T\n\nu".
        String title = share.optString("title");
        String text = title + "\n" + share.optString("content") + "\n" + share.optString("url");
        sendText(activity, title, text.trim(), null);
    }

    /** Recommends the app with {@code title}, {@code content} and its address {@code url} through the share sheet. */
    public void shareAPk(String title, String content, String url) {
        Activity activity = APP.getCurrActivity();
        // Joins content and url with a newline, skipping either when empty. For example, content
        // "c" with a null url gives "c\n", which trims to "c".
        String text = (TextUtils.isEmpty(content) ? "" : content + "\n") + (url == null ? "" : url);
        // Falls back to the label-and-package recommendation when no activity is current or the
        // chooser could not open; that fallback drops title, content and url.
        if (activity == null || !sendText(activity, title, text.trim(), null)) {
            shareAPk();
        }
    }

    /**
     * Shares a reader's note ({@code type} says what is shared): a note with a card type
     * ({@link MessageReqNote#mShareType}) opens its share card; any other goes to the share sheet: the
     * passage, the note and its link, with its image (the drawn card, {@link MessageReqNote#mImageURL}); {@code status} follows the share and ends failed when no
     * sheet could be opened.
     */
    public void onShare(Activity activity, ShareEnum type, MessageReqNote msg, ShareStatus status) {
        // Both a card type and an activity are needed; with a null activity the note takes the
        // text path, where sendText fails and status ends with -1.
        if (msg.mShareType != null && activity != null) {
            // a note with a card type is shown as a share card first; the card's share sheet comes back here without one
            new UIShareCard(activity, 0, null, UIShareCard.buildArguments(msg.mTitle, msg.mBookName, msg.mBookId,
                    msg.mChapterId, msg.mRemark, msg.mSummary, msg.mAuthor, msg.mUrl, msg.mImageURL, msg.mIconPath, 0,
                    msg.mNoteType), msg.mShareType).show();
            return;
        }
        // Builds the shared text line by line. For example, name "A", summary "s", an empty remark
        // and url "u" give "《A》\ns\nu" after the trim below removes the last newline.
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(msg.mBookName)) {
            text.append("《").append(msg.mBookName).append("》\n");
        }
        for (String part : new String[]{msg.mSummary, msg.mRemark, msg.mUrl}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(part).append('\n');
            }
        }
        // onStart runs before the attempt, and onResult is only called here on failure, with -1,
        // so a status whose chooser opened stays in STATUS_SHARING.
        if (status != null) {
            status.onStart();
        }
        if (!sendText(activity, msg.mTitle, text.toString().trim(), msg.mImageURL) && status != null) {
            status.onResult(-1);
        }
    }

    /** Opens the share sheet with {@code text} and the image file {@code image} (may be null); false when it could not be opened. */
    private boolean sendText(Activity activity, String subject, String text, String image) {
        // A null activity counts as "could not open", which lets onShare and shareAPk(title,
        // content, url) reach their failure handling.
        if (activity == null) {
            return false;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        // With an image the MIME type is image/png, and the text still travels as EXTRA_TEXT
        // alongside the stream.
        send.setType(TextUtils.isEmpty(image) ? "text/plain" : "image/png");
        if (!TextUtils.isEmpty(image)) {
            try {
                // The authority must match the FileProvider declared as package name plus
                // ".fileprovider"; getUriForFile throws IllegalArgumentException for a file
                // outside its configured paths, and then the whole share is abandoned rather than
                // sent without the image.
                send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(image)));
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Lets the chosen app read the content URI; without this grant the receiver cannot
            // open the image.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!TextUtils.isEmpty(subject)) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The subject doubles as the chooser title; ActivityNotFoundException means nothing
            // can take the intent and is reported as false.
            activity.startActivity(Intent.createChooser(send, subject));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** No WeChat share result has been recorded yet. */
    private static final int NO_STATUS = Integer.MIN_VALUE;

    /** WeChat's error code for the last share sent through it (BaseResp.ErrCode). */
    private int sharedStatus = NO_STATUS;

    /** Records WeChat's result (its error code) for the share that just ended. */
    public void setSharedStatus(int errCode) {
        // Overwritten on every call, so only the latest code is kept.
        sharedStatus = errCode;
    }

    /** Counts a share that WeChat reports as done. */
    public void onShareWxSuccess() {
        // Reports the share to GDTActionHelper; the recorded sharedStatus is not consulted.
        GDTActionHelper.reportShare();
    }

    /**
     * Releases what the share that just ended holds. Shares go through the system share sheet and
     * keep nothing, so there is nothing to release; the recorded status stays.
     */
    public void recycle() {
    }
}
