/*
 * A plain value holding a book's resource id, the source URL and the target file path of one
 * download.
 */
package chapterfee;

/** A file to download for a book: the resource id it belongs to, where it is and where it goes. */
public class DownloadRequest {

    public final int resId;
    public final String url;
    /**
     * The target path is also the key ResourceDownloader uses to recognise a download already
     * running.
     */
    public final String filePath;

    public DownloadRequest(int resId, String url, String filePath) {
        this.resId = resId;
        this.url = url;
        this.filePath = filePath;
    }
}
