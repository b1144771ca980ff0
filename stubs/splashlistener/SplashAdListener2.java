// Stand-in for the splash-ad SDK's listener (renamed SDK): no SDK is served here.
package splashlistener;

public interface SplashAdListener2 {
    void onLoadAdSuccess();

    void onLoadAdFailed();

    void onCloseAd();

    void onClickAd(int type, String data);

    void onShowAd(int showTime);
}
