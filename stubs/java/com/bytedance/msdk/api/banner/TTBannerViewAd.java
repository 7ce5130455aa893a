/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.core.corelogic.d;

/**
 * A loaded banner is a placeholder view with a word on it; it reports onAdShow once it is on
 * screen, and a tap on it is the user's close when the close button is allowed.
 */
public class TTBannerViewAd {
    private final d a;
    private final Activity activity;
    private TTAdBannerListener listener;
    private boolean allowClose;
    private TextView bannerView;

    public TTBannerViewAd(Activity activity, String adUnitId) {
        this.activity = activity;
        a = new d(adUnitId);
    }

    public void setRefreshTime(int refreshTime) {
    }

    public void setAllowShowCloseBtn(boolean allow) {
        allowClose = allow;
    }

    public void setTTAdBannerListener(TTAdBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdSlot adSlot, final TTAdBannerLoadCallBack callback) {
        a.load(new d.Result() {
            @Override
            public void loaded() {
                callback.onAdLoaded();
            }

            @Override
            public void failed(AdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    /** The banner's view once loaded, null before. */
    public View getBannerView() {
        if (!a.isReady()) {
            return null;
        }
        if (bannerView == null) {
            bannerView = d.placeholder(activity, "AD · Banner  ✕", Color.BLACK, Color.rgb(255, 213, 79), new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdShow();
                    }
                }
            });
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (allowClose && listener != null) {
                        listener.onAdClosed();
                    }
                }
            });
        }
        return bannerView;
    }

    public String getAdNetworkRitId() {
        return a.getAdUnitId();
    }

    public void destroy() {
        a.release();
    }
}
