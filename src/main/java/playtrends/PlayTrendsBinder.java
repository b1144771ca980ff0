/*
 * Keeps one player listener per view. bind() registers a listener with VoiceMediaManager and
 * remembers it in a map keyed by the view; unbind() takes it out of the map and off the player.
 * Binding the same view twice does nothing.
 */
package playtrends;

import android.view.View;

import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerListener;
import com.torbedor.iReader.voice.media.VoiceMediaManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ties a "now playing" bars icon to the voice player: the icon is shown while something plays
 * (player state 3) and hidden otherwise.
 */
public final class PlayTrendsBinder {

    /**
     * Maps each bound view to its own listener, so unbind() removes exactly the listener that
     * bind() registered.
     */
    private static final Map<PlayTrendsView, PlayerListener> BOUND = new WeakHashMap<>();

    private PlayTrendsBinder() {
    }

    public static void bind(final PlayTrendsView view) {
        if (view == null || BOUND.containsKey(view)) {
            return;
        }
        PlayerListener listener = new PlayerListener() {
            @Override
            public void onPlayerStateChanged(ChapterBean chapter, String message, final int state) {
                // Posting runs the visibility change on the view's UI thread, whatever thread
                // reports the state.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        };
        BOUND.put(view, listener);
        VoiceMediaManager.getInstance().addListener(listener);
    }

    public static void unbind(PlayTrendsView view) {
        PlayerListener listener = BOUND.remove(view);
        if (listener != null) {
            VoiceMediaManager.getInstance().removeListener(listener);
        }
    }
}
