/*
 * Loads and shows interstitial ads with the same throttled queue, pending-request and failed-ad
 * scheme as the full-video manager, without a status or eCPM query. loadRewardAd starts one load
 * only when nothing is ready and the last request is more than 10 seconds old. showInterstitial
 * shows the first ready ad on the UI thread, attaching its play listener just before showAd. When
 * a load completes, onInterstitialLoad plays any waiting request, resets the throttle and destroys
 * parked failures. Showing an ad preloads the next one, and closing it reports a reward of true
 * and destroys the ad.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.GDTExtraOption;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.interstitial.TTInterstitialAd;
import com.bytedance.msdk.api.interstitial.TTInterstitialAdListener;
import com.bytedance.msdk.api.interstitial.TTInterstitialAdLoadCallback;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

import java.util.ArrayList;
import java.util.List;

public class ADInterstitialManager {
    private static ADInterstitialManager adManager;
    private AdData adData;
    private XSAdSdk.OnAdShowListner listener;
    /**
     * Time of the latest load request. It is reset to 0 when a load completes or fails, so the
     * next request is not throttled.
     */
    private volatile long loadStart = 0;
    /**
     * When true, onInterstitialLoad shows the ad for the stored listener and adData.
     */
    private volatile boolean waitForPlay = false;
    private List<TTInterstitialAd> mInterstitialAds = new ArrayList<>();
    private List<TTInterstitialAd> mFailedAds = new ArrayList<>();

    public static ADInterstitialManager getInstance() {
        if (adManager == null) {
            adManager = new ADInterstitialManager();
        }
        return adManager;
    }

    public void loadRewardAd(AdData adData, XSAdSdk.OnAdShowListner listner, boolean waitForPlay) {
        // Example: a request 3 s after the last one does nothing; after 10 s, or once loadStart is
        // 0, a new ad is created and queued.
        if (getReadyReward() == null && System.currentTimeMillis() - loadStart > 10000) {
            TTInterstitialAd ad = new TTInterstitialAd(AdVideoHelper.mainActivity.get(), AdID.getAdID("inter_ad"));
            ad.loadAd(getAdSlot(AdVideoHelper.mainActivity.get()), new AdLoadListener(ad));
            onAdLoadStart();
            mInterstitialAds.add(ad);
            updateListener(waitForPlay, listner, adData);
        }
    }

    private TTInterstitialAd getReadyReward() {
        for (TTInterstitialAd ad : mInterstitialAds) {
            if (ad.isReady()) {
                return ad;
            }
        }
        return null;
    }

    private synchronized void onAdLoadStart() {
        loadStart = System.currentTimeMillis();
    }

    private void cleanRewardAd(TTInterstitialAd ad) {
        mInterstitialAds.remove(ad);
        try {
            ad.destroy();
        } catch (Exception e) {

        }
    }

    private void clearFailedAd() {
        try {
            for (TTInterstitialAd ad : mFailedAds) {
                cleanRewardAd(ad);
            }
            mFailedAds.clear();
        } catch (Exception e) {

        }
    }

    /**
     * Requests a 360 by 540 image size: 360 * 600 / 400 = 540.
     */
    private AdSlot getAdSlot(Activity activity) {
        return new AdSlot.Builder()
                .setUserID(UnityNative.getPhoneID())
                .setAdStyleType(1)
                .setOrientation(1)
                .setTTVideoOption(getTTVideoOption())
                .setImageAdSize(360, (int) (360 * 600f / 400f))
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

    public void showInterstitial(final AdData adData, final XSAdSdk.OnAdShowListner listner) {
        final TTInterstitialAd interstitialAd = getReadyReward();
        if (interstitialAd != null) {
            // The pending request is cleared before the show, so a later load will not show again
            // for this caller.
            updateListener(false, null, null);
            mInterstitialAds.remove(interstitialAd);
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.setTTAdInterstitialListener(new AdPlayListener(adData, listner, interstitialAd));
                    interstitialAd.showAd(AdVideoHelper.mainActivity.get());


                }
            });

        } else {
            // With no ready ad, a request older than 10 seconds starts a waiting load; a newer one
            // gets 2005 and is stored to be shown when that load completes.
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


    private class AdLoadListener implements TTInterstitialAdLoadCallback {
        private TTInterstitialAd rewardAd;

        public AdLoadListener(TTInterstitialAd ad) {
            this.rewardAd = ad;
        }

        @Override
        public void onInterstitialLoad() {
            // showInterstitial runs before loadStart is reset. If the ad does not yet report
            // ready, the call lands in the within-10-seconds branch and answers 2005 while still
            // waiting.
            if (waitForPlay) {
                showInterstitial(adData, listener);
            }
            loadStart = 0;
            mFailedAds.remove(rewardAd);
            clearFailedAd();
        }

        @Override
        public void onInterstitialLoadFail(AdError adError) {
            // Resetting loadStart lets the next request load at once; the failed ad is parked
            // until a later successful load destroys it.
            loadStart = 0;
            if (listener != null) {
                listener.error(adError.code, adData);
            }
            mFailedAds.add(rewardAd);
        }
    }

    private class AdPlayListener implements TTInterstitialAdListener {
        private XSAdSdk.OnAdShowListner listner;
        private AdData adData;
        private TTInterstitialAd rewardAd;

        public AdPlayListener(AdData adData, XSAdSdk.OnAdShowListner listner, TTInterstitialAd rewardAd) {
            this.adData = adData;
            this.listner = listner;
            this.rewardAd = rewardAd;
        }

        @Override
        public void onInterstitialShow() {
            if (listner != null) {
                adData.setAdSourceId("" + rewardAd.getAdNetworkRitId());
                listner.adShow(adData);
            }
            // Starts loading the next ad as soon as this one shows, unless another ad is ready or
            // a request is under 10 seconds old.
            loadRewardAd(null, null, false);
        }

        @Override
        public void onInterstitialAdClick() {

        }

        @Override
        public void onInterstitialClosed() {
            if (listner != null) {
                // The reward flag is true on every close; completion is not tracked for
                // interstitials.
                listner.reward(true, adData);
            }
            cleanRewardAd(rewardAd);
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdOpened() {

        }
    }
}
