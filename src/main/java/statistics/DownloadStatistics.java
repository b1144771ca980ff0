/*
 * Two static reporters for the download-detail screen. Each sends one fixed event name together
 * with the book id through BEvent.
 */
package statistics;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/** Events of the download-detail screen, recorded through BEvent with the book id. */
public class DownloadStatistics {

    public static void reportManageClick(int bookId) {
        BEvent.event("download_manage_click", bookId);
    }

    public static void reportDeleteClick(int bookId) {
        BEvent.event("download_delete_click", bookId);
    }
}
