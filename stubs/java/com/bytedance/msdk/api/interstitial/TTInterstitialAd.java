/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.interstitial;

import android.app.Activity;
import android.util.Log;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.core.corelogic.d;

public class TTInterstitialAd {
    private final d a;
    private TTInterstitialAdListener listener;

    public TTInterstitialAd(Activity activity, String adUnitId) {
        a = new d(adUnitId);
    }

    public void loadAd(AdSlot adSlot, final TTInterstitialAdLoadCallback callback) {
        a.load(new d.Result() {
            @Override
            public void loaded() {
                callback.onInterstitialLoad();
            }

            @Override
            public void failed(AdError error) {
                callback.onInterstitialLoadFail(error);
            }
        });
    }

    public boolean isReady() {
        return a.isReady();
    }

    public void setTTAdInterstitialListener(TTInterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Shows the ad; it stays until the user closes it. */
    public void showAd(Activity activity) {
        Log.i("StandInNetwork", "interstitial shown: " + a.getAdUnitId());
        a.release();
        if (listener != null) {
            listener.onInterstitialShow();
        }
    }

    public String getAdNetworkRitId() {
        return a.getAdUnitId();
    }

    public void destroy() {
        a.release();
    }
}
