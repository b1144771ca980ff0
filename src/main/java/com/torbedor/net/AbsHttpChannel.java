package com.torbedor.net;

/**
 * The common base of the app's channels: one HTTP exchange whose events ({@link HttpEvent}) go to
 * the owner's listener. {@link HttpChannel} is the channel the app uses; a channel of another kind
 * extends this and implements {@link #dispatch}.
 */
public abstract class AbsHttpChannel extends HttpEvent {
}
