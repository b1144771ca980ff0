package chapterfee;

/**
 * Whether the paid-chapter flow is active. The reader switches it on; the shelf switches it off
 * whenever it comes to the front.
 */
public class ChapterFeeManager {

    private static final ChapterFeeManager INSTANCE = new ChapterFeeManager();

    private volatile boolean enabled;

    private ChapterFeeManager() {
    }

    public static ChapterFeeManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
