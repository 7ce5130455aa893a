/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.fullVideo;

import android.app.Activity;

import com.bytedance.msdk.StandInNetwork;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.core.corelogic.d;

public class TTFullVideoAd {
    private final d a;

    public TTFullVideoAd(Activity activity, String adUnitId) {
        a = new d(adUnitId);
    }

    public void loadFullAd(AdSlot adSlot, final TTFullVideoAdLoadCallback callback) {
        a.load(new d.Result() {
            @Override
            public void loaded() {
                callback.onFullVideoAdLoad();
                callback.onFullVideoCached();
            }

            @Override
            public void failed(AdError error) {
                callback.onFullVideoLoadFail(error);
            }
        });
    }

    public boolean isReady() {
        return a.isReady();
    }

    /** Plays the video through: shown, completed, closed; or shown, skipped, closed. */
    public void showFullAd(Activity activity, TTFullVideoAdListener listener) {
        listener.onFullVideoAdShow();
        if (StandInNetwork.takeSkip(a.getAdUnitId())) {
            listener.onSkippedVideo();
        } else {
            listener.onVideoComplete();
        }
        a.release();
        listener.onFullVideoAdClosed();
    }

    public String getPreEcpm() {
        return a.getPreEcpm();
    }

    public String getAdNetworkRitId() {
        return a.getAdUnitId();
    }

    public void destroy() {
        a.release();
    }
}
