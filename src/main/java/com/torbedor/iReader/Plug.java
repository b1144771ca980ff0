/*
 * A namespace for nested plug-in types; it holds only Tts with its TTSStatus enum, and neither
 * class can be instantiated.
 */
package com.torbedor.iReader;

/** Shared types of the app's plug-in features. */
public final class Plug {

    private Plug() {
    }

    /** Read-aloud (text to speech). */
    public static final class Tts {

        private Tts() {
        }

        /** Where the read-aloud is: not started, playing, or paused by the user or the app. */
        public enum TTSStatus {
            Stop, Play, Pause
        }
    }
}
