package com.torbedor.iReader.voice.media;

/**
 * Access to the voice player's listeners for screens that only unregister (the list is the one
 * of {@link VoiceMediaManager}).
 */
public class VoicePlayerManager {

    private static final VoicePlayerManager INSTANCE = new VoicePlayerManager();

    private VoicePlayerManager() {
    }

    public static VoicePlayerManager getInstance() {
        return INSTANCE;
    }

    public void removeListener(PlayerListener listener) {
        VoiceMediaManager.getInstance().removeListener(listener);
    }
}
