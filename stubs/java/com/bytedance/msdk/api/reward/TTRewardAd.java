/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.reward;

import android.app.Activity;

import com.bytedance.msdk.StandInNetwork;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.core.corelogic.d;

public class TTRewardAd {
    private final d a;

    public TTRewardAd(Activity activity, String adUnitId) {
        a = new d(adUnitId);
    }

    public void loadRewardAd(AdSlot adSlot, final TTRewardedAdLoadCallback callback) {
        a.load(new d.Result() {
            @Override
            public void loaded() {
                callback.onRewardVideoAdLoad();
                callback.onRewardVideoCached();
            }

            @Override
            public void failed(AdError error) {
                callback.onRewardVideoLoadFail(error);
            }
        });
    }

    public boolean isReady() {
        return a.isReady();
    }

    /** Plays the video through: shown, completed, reward verified, closed; or shown, skipped, closed. */
    public void showRewardAd(Activity activity, TTRewardedAdListener listener) {
        listener.onRewardedAdShow();
        if (StandInNetwork.takeSkip(a.getAdUnitId())) {
            listener.onSkippedVideo();
        } else {
            listener.onVideoComplete();
            listener.onRewardVerify(new RewardItem());
        }
        a.release();
        listener.onRewardedAdClosed();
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
