/*
 * Loads and plays full-screen video ads and answers status queries through IAdVideoService.
 * loadRewardAd starts a new load only when no queued ad is ready and the last request is more than
 * 10 seconds old; it also records the caller's listener, data and whether to play the ad once it
 * is cached. showFullVideo plays the first ready ad on the UI thread; otherwise it starts a
 * waiting load, or within 10 seconds of the last request it reports error 2005 and waits for the
 * pending load. The load listener plays a waiting request from onFullVideoCached. The play
 * listener preloads the next ad when a video shows and destroys the played ad when it closes.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.GDTExtraOption;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.fullVideo.TTFullVideoAd;
import com.bytedance.msdk.api.fullVideo.TTFullVideoAdListener;
import com.bytedance.msdk.api.fullVideo.TTFullVideoAdLoadCallback;
import com.bytedance.msdk.base.TTBaseAd;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ADFullManager implements IAdVideoService {
    private static ADFullManager adManager;
    /**
     * adData, listener and waitForPlay describe the pending request that a finished load serves.
     * They are set through updateListener and cleared once an ad starts showing.
     */
    private AdData adData;
    private XSAdSdk.OnAdShowListner listener;
    /**
     * True from the creation of a load listener until that load fails, loads or is cached;
     * checkAdStatus reports it.
     */
    private boolean loading;
    /**
     * Reset to 0 after each failed or cached load, so the 10-second check passes at once for the
     * next request.
     */
    private volatile long loadStart = 0;
    private volatile boolean waitForPlay = false;
    private List<TTFullVideoAd> mFullVideoAds = new ArrayList<>();
    private List<TTFullVideoAd> mFailedAds = new ArrayList<>();

    public static ADFullManager getInstance() {
        if (adManager == null) {
            adManager = new ADFullManager();
        }
        return adManager;
    }

    public void loadRewardAd(AdData adData, XSAdSdk.OnAdShowListner listner, boolean waitForPlay) {
        // For example, with loadStart set at t=0, a call at 5 s does nothing and a call at 11 s
        // loads. After a failure or a cache, loadStart is 0, so the next call loads right away.
        if (getReadyReward() == null && System.currentTimeMillis() - loadStart > 10000) {
            TTFullVideoAd ad = new TTFullVideoAd(AdVideoHelper.mainActivity.get(), AdID.getAdID("full_video"));
            ad.loadFullAd(getAdSlot(), new AdLoadListener(ad));
            onAdLoadStart();
            mFullVideoAds.add(ad);
            updateListener(waitForPlay, listner, adData);
        }
    }

    /**
     * Returns the first ad in list order that reports ready, without removing it.
     */
    private TTFullVideoAd getReadyReward() {
        for (TTFullVideoAd ad : mFullVideoAds) {
            if (ad.isReady()) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Records each request's start, so the 10-second throttle and the load-time event count from
     * the latest request, even when an earlier one never answered.
     */
    private synchronized void onAdLoadStart() {
        loadStart = System.currentTimeMillis();
    }

    // Reads the eCPM of the first loaded ad via reflection into the SDK internals
    private double checkECPM(TTFullVideoAd fullVideoAd) {
        try {
            Method getBestAd = Class.forName(AdVideoHelper.MCPM_CLASS).getDeclaredMethod(AdVideoHelper.MCPM_METHOD);
            getBestAd.setAccessible(true);

            Field field = TTFullVideoAd.class.getDeclaredField("a");
            field.setAccessible(true);

            List<TTBaseAd> ttBaseAdList = (List<TTBaseAd>) getBestAd.invoke(field.get(fullVideoAd));

            // Returns after the first element. A null or empty list, or any reflection failure,
            // gives 0.
            if (ttBaseAdList != null) {
                for (TTBaseAd ttBaseAd : ttBaseAdList) {
                    return ttBaseAd.getCpm() / 100.0;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Removes the ad from the ready list and destroys it; errors from destroy are ignored.
     */
    private void cleanRewardAd(TTFullVideoAd ad) {
        mFullVideoAds.remove(ad);
        try {
            ad.destroy();
        } catch (Exception e) {

        }
    }

    /**
     * cleanRewardAd removes each ad from mFullVideoAds, not from mFailedAds, so the loop can
     * iterate mFailedAds and empty it afterwards.
     */
    private void clearFailedAd() {
        try {
            for (TTFullVideoAd ad : mFailedAds) {
                cleanRewardAd(ad);
            }
            mFailedAds.clear();
        } catch (Exception e) {

        }
    }

    private AdSlot getAdSlot() {
        return new AdSlot.Builder()
                .setAdStyleType(1)
                .setUserID(UnityNative.getPhoneID())
                .setOrientation(1)
                .setTTVideoOption(getTTVideoOption())
                .build();
    }

    private TTVideoOption getTTVideoOption() {
        GDTExtraOption gdtExtraOption = new GDTExtraOption.Builder()
                .setGDTAutoPlayMuted(false)
                .build();
        return new TTVideoOption.Builder()
                .setMuted(false)
                .setGDTExtraOption(gdtExtraOption)
                .build();
    }

    public void showFullVideo(final AdData adData, final XSAdSdk.OnAdShowListner listner) {
        final TTFullVideoAd fullVideoAd = getReadyReward();
        if (fullVideoAd != null) {
            updateListener(false, null, null);
            // The ad leaves the list before the show is posted, so a later getReadyReward cannot
            // choose it again; AdPlayListener keeps it so it can be destroyed on close.
            mFullVideoAds.remove(fullVideoAd);
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullVideoAd.showFullAd(AdVideoHelper.mainActivity.get(), new AdPlayListener(adData, listner, fullVideoAd));
                }
            });

        } else {
            // Example: with no ready ad and the last request 12 s old, a new load starts with
            // waitForPlay set; at 4 s the caller gets 2005 and is queued to play when the pending
            // load caches.
            if (System.currentTimeMillis() - loadStart > 10000) {
                loadRewardAd(adData, listner, true);
            } else {
                listner.error(2005, adData);
                updateListener(true, listner, adData);
            }
        }
    }

    public void updateListener(boolean isWaitPlay, XSAdSdk.OnAdShowListner listner, AdData adData) {
        this.waitForPlay = isWaitPlay;
        this.listener = listner;
        this.adData = adData;
    }

    @Override
    public void showVideo(Activity activity,AdData adData, XSAdSdk.OnAdShowListner listner) {
        showFullVideo(adData, listner);
    }

    @Override
    public ATAdStatusInfo checkAdStatus() {
        // eCPM is read only from a ready ad; with none, the result is false, the current loading
        // flag, and 0.
        boolean hasReward = false;
        TTFullVideoAd rewardAd = getReadyReward();
        double eCPM = 0;
        if (rewardAd != null) {
            eCPM = checkECPM(rewardAd);
            hasReward = true;
        }
        return new ATAdStatusInfo(hasReward, loading, eCPM);
    }

    @Override
    public void clearPlay() {
        updateListener(false, null, null);
    }

    @Override
    public void preLoad() {
        // Clearing the pending request first means this load never plays anything on its own.
        clearPlay();
        loadRewardAd(null, null, false);

    }

    @Override
    public String getVideoType() {
        return "Full1";
    }

    private class AdLoadListener implements TTFullVideoAdLoadCallback {
        private TTFullVideoAd rewardAd;

        public AdLoadListener(TTFullVideoAd ad) {
            this.rewardAd = ad;
            // loading is set when the listener is built, just before loadFullAd is called.
            loading = true;
        }

        @Override
        public void onFullVideoLoadFail(AdError adError) {
            loading = false;
            loadStart = 0;
            if (listener != null) {
                // The pending caller hears the SDK error code; the ad is parked until the next
                // successful load destroys it.
                listener.error(adError.code, adData);
            }
            mFailedAds.add(rewardAd);
        }

        @Override
        public void onFullVideoAdLoad() {
            loading = false;
            mFailedAds.remove(rewardAd);
            clearFailedAd();
        }

        @Override
        public void onFullVideoCached() {
            loading = false;
            if (waitForPlay) {
                // The ad that has just been cached should now be ready, so showFullVideo plays it
                // and clears the pending request.
                showFullVideo(adData, listener);
            }
            // Elapsed milliseconds since the latest request, read before loadStart is reset.
            UnityNative.OnEvent("ADLOAD_FULL_TIME:" + AdID.getAdID("full_video") + ":" + (System.currentTimeMillis() - loadStart));
            loadStart = 0;
        }
    }

    private class AdPlayListener implements TTFullVideoAdListener {
        private XSAdSdk.OnAdShowListner listner;
        private AdData adData;
        private TTFullVideoAd rewardAd;
        private boolean videoComplete;

        public AdPlayListener(AdData adData, XSAdSdk.OnAdShowListner listner, TTFullVideoAd rewardAd) {
            this.adData = adData;
            this.listner = listner;
            this.rewardAd = rewardAd;
        }

        @Override
        public void onFullVideoAdShow() {
            if(rewardAd!=null) {
                // Passes the ad's pre-eCPM to AdVideoHelper before the caller is told that
                // playback has started.
                AdVideoHelper.getInstance().onVideoPlay(rewardAd.getPreEcpm());
            }
            if (listner != null) {
                adData.setAdSourceId("" + rewardAd.getAdNetworkRitId());
                listner.startPlay(adData);
            }
            // Starts loading the next ad while this one plays. It does nothing if another ad is
            // ready or a request is under 10 seconds old.
            loadRewardAd(null, null, false);
        }

        @Override
        public void onFullVideoAdClick() {

        }

        @Override
        public void onFullVideoAdClosed() {
            if (listner != null) {
                // Reports a reward only when the video played to its end, so a skipped video,
                // also one that bidding served for a reward request, earns nothing.
                listner.reward(videoComplete, adData);
            }
            cleanRewardAd(rewardAd);
        }

        @Override
        public void onVideoError() {
            if (listner != null) {
                listner.error(-1, adData);
            }
        }

        @Override
        public void onSkippedVideo() {

        }

        @Override
        public void onVideoComplete() {
            // Read on close to decide the reward flag.
            videoComplete = true;
        }
    }
}
