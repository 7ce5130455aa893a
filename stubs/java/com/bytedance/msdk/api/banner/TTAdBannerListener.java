/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.banner;

public interface TTAdBannerListener {
    void onAdOpened();

    void onAdShow();

    void onAdLeftApplication();

    void onAdClosed();

    void onAdClicked();
}
