package com.torbedor.iReader.voice.media;

/**
 * A listener of the voice player (same callbacks as {@link VoiceMediaListener}).
 */
public interface VoicePlayerListener extends VoiceMediaListener {
}
