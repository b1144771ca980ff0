// Stand-in for the splash-ad SDK (renamed SDK): no SDK is served here; never shows an ad, every load fails.
package splashad;

import java.util.Map;

import splashlistener.SplashAdListener2;

public class SplashAd {
    private SplashAdListener2 listener;

    public void setAdListener(SplashAdListener2 listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onLoadAdFailed();
        }
    }

    public boolean isShowing() {
        return false;
    }

    public void show() {
    }

    public void release() {
    }

    public void report(int type, Map<String, String> params) {
    }
}
