/*
 * Preloads rewarded videos for the "reward_video" placement and plays them through
 * IAdVideoService. loadRewardAd starts at most one request per 10 s when no loaded video is
 * pooled, and stores the caller's listener and a wait-for-play flag in shared fields; when a video
 * is cached, AdLoadListener plays it at once if that flag is set. showRewardedVideo plays a ready
 * video on the UI thread with a per-play AdPlayListener, which reports start, reward and errors
 * and starts preloading the next video once playback begins. Failed loaders are destroyed on the
 * next successful load, and checkAdStatus reports readiness, loading state and an eCPM read from
 * the loader by reflection.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.reward.TTRewardAd;
import com.bytedance.msdk.api.reward.TTRewardedAdListener;
import com.bytedance.msdk.api.reward.TTRewardedAdLoadCallback;
import com.bytedance.msdk.base.TTBaseAd;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk.OnAdShowListner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频管理
 */
public class ADRewardManager implements IAdVideoService {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ADRewardManager adManager;
    /**
     * Loaders requested and not yet played or cleaned; showRewardedVideo takes a loader out before
     * playing it.
     */
    private List<TTRewardAd> mRewardVideoAds = new ArrayList<>();
    /**
     * Loaders whose load failed. They also stay in mRewardVideoAds, never ready, until the next
     * successful load cleans them.
     */
    private List<TTRewardAd> mFailedAds = new ArrayList<>();
    /**
     * Start of the latest request in ms; reset to 0 by every load result so the next request may
     * start at once.
     */
    private volatile long loadStart = 0;

    public static ADRewardManager getInstance() {
        if (adManager == null) {
            adManager = new ADRewardManager();
        }
        return adManager;
    }

    /**
     * Skips everything, updateListener included, when a ready video exists or the last request
     * started within 10 000 ms; a call 3 s after the previous start leaves the stored caller
     * unchanged.
     */
    public void loadRewardAd(AdData adData, OnAdShowListner listner, boolean waitForPlay) {
        TTRewardAd readyReward = getReadyReward();
        if (readyReward == null) {
            long curTime = System.currentTimeMillis();
            if (curTime - loadStart > 10000) { //10s后才能开始请求新的视频
                TTRewardAd unionRewardedAd = new TTRewardAd(AdVideoHelper.mainActivity.get(), AdID.getAdID("reward_video"));
                unionRewardedAd.loadRewardAd(getAdSlot(), new AdLoadListener(unionRewardedAd));
                onAdLoadStart();
                mRewardVideoAds.add(unionRewardedAd);

                // Stores the caller for the load callbacks. Preloads pass nulls and false, which
                // wipes any caller waiting before.
                updateListener(waitForPlay, listner, adData);
            }
        }
    }

    private TTRewardAd getReadyReward() {
        for (TTRewardAd reward : mRewardVideoAds) {
            if (reward.isReady()) {
                return reward;
            }
        }
        return null;
    }

    private synchronized void onAdLoadStart() {
        loadStart = System.currentTimeMillis();
    }

    private AdSlot getAdSlot() {
        return new AdSlot.Builder()
                .setUserID(UnityNative.getPhoneID())//用户id,必填参数
                .setOrientation(1)//必填参数，期望视频的播放方向
                .setTTVideoOption(new TTVideoOption.Builder()
                        .setMuted(false).build())//视频广告播放期间不静音
                .build();
    }

    /**
     * Reads the loader's private field "a" by reflection, calls the method named by
     * AdVideoHelper's constants on it and divides the first returned ad's cpm by 100, e.g. 1250
     * gives 12.5. Any reflection failure, null or empty list gives 0.
     */
    private double checkECPM(TTRewardAd reward) {
        try {
            Method method = Class.forName(AdVideoHelper.MCPM_CLASS).getDeclaredMethod(AdVideoHelper.MCPM_METHOD);
            method.setAccessible(true);

            Field aMsdkCoreLogic = TTRewardAd.class.getDeclaredField("a");
            aMsdkCoreLogic.setAccessible(true);
            List<TTBaseAd> result = (List<TTBaseAd>) method.invoke(aMsdkCoreLogic.get(reward));
            if (result != null && !result.isEmpty()) {
                for (TTBaseAd ad : result) {
                    return ad.getCpm() / 100d;
                }
            }
        } catch (Exception e) {
        }

        return 0d;
    }

    /**
     * Load callback for one loader; the shared loading flag is set when the listener is built,
     * before the request runs.
     */
    private class AdLoadListener implements TTRewardedAdLoadCallback {

        private TTRewardAd rewardAd;

        public AdLoadListener(TTRewardAd ad) {
            rewardAd = ad;
            loading = true;
        }

        @Override
        public void onRewardVideoAdLoad() {
            loading = false;

            // A successful load destroys the loaders that failed before it.
            mFailedAds.remove(rewardAd);
            clearFailedAd();
        }

        @Override
        public void onRewardVideoCached() {
            loading = false;

            // waitForPlay, adData and listener are the manager's shared fields, so the caller
            // stored by the latest loadRewardAd or showRewardedVideo gets this video.
            if (waitForPlay) {
                showRewardedVideo(adData, listener);
            }

            // Elapsed time is measured from the latest request's start, so it is logged before
            // loadStart is reset.
            UnityNative.OnEvent("ADLOAD_REWARD_TIME:" + AdID.getAdID("reward_video") + ":" + (System.currentTimeMillis() - loadStart));
            loadStart = 0;
        }

        @Override
        public void onRewardVideoLoadFail(AdError adError) {
            loading = false;
            loadStart = 0;

            // The waiting caller gets the SDK's error code. The stored caller is not cleared, so a
            // later cached load still plays for it if waitForPlay remains set.
            if (listener != null) {
                listener.error(adError.code, adData);
            }

            mFailedAds.add(rewardAd);
        }

    }

    /**
     * Drops a loader from the pool and destroys it, swallowing errors; used after a video closes
     * and for failed loaders.
     */
    private void cleanRewardAd(TTRewardAd rewardAd) {
        mRewardVideoAds.remove(rewardAd);
        try {
            rewardAd.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * Per-play callback holding its own caller data, so later changes to the shared fields do not
     * reach a video already playing.
     */
    private class AdPlayListener implements TTRewardedAdListener {

        private AdData adData;
        private OnAdShowListner listner;
        private TTRewardAd rewardAd;
        private boolean rewardVerified;

        public AdPlayListener(AdData data, OnAdShowListner l, TTRewardAd ad) {
            adData = data;
            listner = l;
            rewardAd = ad;
        }

        @Override
        public void onRewardClick() {
        }

        @Override
        public void onRewardedAdClosed() {
            if (listner != null) {
                // The reward is granted only when onRewardVerify came before the close, so a
                // skipped video earns nothing.
                listner.reward(rewardVerified, adData);
            }

            cleanRewardAd(rewardAd);
        }

        @Override
        public void onRewardedAdShow() {
            if (rewardAd != null) {
                // Passes the playing video's pre-eCPM to AdVideoHelper.
                AdVideoHelper.getInstance().onVideoPlay(rewardAd.getPreEcpm());
            }

            if (listner != null) {
                // When a listener is given, adData must be non-null, since its source id is set
                // before startPlay.
                adData.setAdSourceId(rewardAd.getAdNetworkRitId() + "");
                listner.startPlay(adData);
            }

            // The playing loader has already left the pool, so unless another video is loaded a
            // new request starts when the 10 s gap allows.
            loadRewardAd(null, null, false);//开始播放时,准备下一个广告
        }

        @Override
        public void onRewardVerify(RewardItem rewardItem) {
            rewardVerified = true;
        }

        @Override
        public void onSkippedVideo() {
        }

        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onVideoError() {
            // Reports code -1; the loader is cleaned only on close.
            if (listner != null) {
                listner.error(-1, adData);
            }
        }
    }

    /**
     * Waiting caller shared with the load callbacks, set only through updateListener.
     */
    private AdData adData;
    private OnAdShowListner listener;
    /**
     * True while a caller waits for the next cached video to play automatically.
     */
    private volatile boolean waitForPlay = false;

    /**
     * cleanRewardAd removes from mRewardVideoAds, not from mFailedAds, so the loop can run over
     * mFailedAds before it is emptied.
     */
    private void clearFailedAd() {
        try {
            for (TTRewardAd ad : mFailedAds) {
                cleanRewardAd(ad);
            }
            mFailedAds.clear();
        } catch (Exception e) {

        }
    }

    public void showRewardedVideo(final AdData adData, final OnAdShowListner listner) {
        final TTRewardAd readyReward = getReadyReward();
        if (readyReward != null) {
            // Clears the waiting caller so a later cached load does not autoplay for it.
            updateListener(false, null, null);

            // Taken out of the pool before playback so it cannot be handed out twice.
            mRewardVideoAds.remove(readyReward);

            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readyReward.showRewardAd(AdVideoHelper.mainActivity.get(), new AdPlayListener(adData, listner, readyReward));
                }
            });
        } else {
            long curTime = System.currentTimeMillis();
            if (curTime - loadStart > 10000) { //10s后才能开始请求新的视频
                // Starts a request with waitForPlay true; the video plays for this caller once
                // cached.
                loadRewardAd(adData, listner, true);
            } else {//等待广告返回
                // Within the gap the caller gets error 2005 at once, yet is stored with
                // waitForPlay true, so it may still receive the video when the pending request
                // caches.
                listner.error(2005, adData);
                updateListener(true, listner, adData);
            }
        }
    }

    /**
     * Replaces all three shared fields together; a later call overrides an earlier waiting caller.
     */
    public void updateListener(boolean waitForPlay, OnAdShowListner listener, AdData adData) {
        this.waitForPlay = waitForPlay;
        this.listener = listener;
        this.adData = adData;
    }

    @Override
    public void showVideo(Activity activity, AdData adData, OnAdShowListner listner) {
        showRewardedVideo(adData, listner);
    }

    /**
     * True from the creation of an AdLoadListener until one of its load results arrives.
     */
    private boolean loading;

    /**
     * ready means a pooled loader is loaded; preEcpm stays 0 when none is ready or reflection
     * fails.
     */
    @Override
    public ATAdStatusInfo checkAdStatus() {
        TTRewardAd readyReward = getReadyReward();

        boolean ready = false;
        double preEcpm = 0;

        if (readyReward != null) {
            ready = true;
            preEcpm = checkECPM(readyReward);
        }

        return new ATAdStatusInfo(ready, loading, preEcpm);
    }

    @Override
    public void clearPlay() {
        updateListener(false, null, null);
    }

    /**
     * Clears any waiting caller, then requests one video if none is ready and the gap allows.
     */
    @Override
    public void preLoad() {
        clearPlay();
        loadRewardAd(null, null, false);
    }

    @Override
    public String getVideoType() {
        return "Reward1";
    }


}
