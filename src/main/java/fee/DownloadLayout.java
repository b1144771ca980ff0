/*
 * A FrameLayout with both constructors, so it can be built in code or inflated from XML; it
 * declares the listener and event types that the download code exchanges with it.
 */
package fee;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The download area of the paid chapter page. The reader hands an
 * {@link IDownloadLayoutProgressListener} to whoever runs the download, which tells it each
 * {@link ProgressEvent} and when the area went back to its idle state.
 */
public class DownloadLayout extends FrameLayout {

    /** Told when the download's progress changes; {@code restore} when it ended with everything in (the layout goes back to its idle state). */
    public interface IDownloadLayoutProgressListener {
        void onEventProgress(ProgressEvent event, boolean restore);
    }

    /** One progress step of a download: the chapter and how far it is (0 to 100). */
    public static class ProgressEvent {
        /**
         * Public mutable fields; progress is a percentage, so 50 means half of the chapter is in.
         */
        public int chapterId;
        public int progress;
    }

    public DownloadLayout(Context context) {
        super(context);
    }

    public DownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
