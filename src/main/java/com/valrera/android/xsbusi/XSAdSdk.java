/*
 * Routes the game's ad requests. showAd checks the reward cooldown and the main activity, then
 * wraps the caller's VideoRewardCallback in an OnAdShowListner. It hands that listener to the
 * interstitial manager or to the video slot AdVideoHelper picks. A rewarded video stamps
 * lastRewardTime, which getRewardCD turns into seconds left of the cooldown from
 * InitConfigService. init hooks activity lifecycle so the banner follows the game activity, and
 * onGameStart places the banner container.
 */
package com.valrera.android.xsbusi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.ADBannerManager;
import com.valrera.android.sdk.manager.ADInterstitialManager;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.manager.IAdVideoService;
import com.valrera.android.xsbusi.service.InitConfigService;

import java.lang.ref.WeakReference;

/**
 * The ads as the game and the SDK's screens ask for them.
 */
public class XSAdSdk {
    /**
     * Weak, so this static field does not keep the container or its activity alive.
     */
    public static WeakReference<ViewGroup> adContainer;
    /**
     * elapsedRealtime of the last reward video's reward; 0 before any.
     */
    private static long lastRewardTime;

    public interface OnAdShowListner {
        void error(int code, AdData adData);

        void startPlay(AdData adData);

        void reward(boolean reward, AdData adData);

        void adShow(AdData adData);
    }

    public interface VideoRewardCallback {
        void onAdPlay();

        void onAdOver(String adId);

        void onAdOver();

        void onAdError();

        void onAdCD();
    }

    /**
     * The game activity's resume and pause drive the banner's refresh.
     */
    static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the launcher activity counts; getGameMainCls gives "" when there is none,
                // and no class name matches that.
                if (XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                    ADBannerManager.getInstance().onGameActivityResume();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                    ADBannerManager.getInstance().onGameActivityPause();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void showAd(AdData adData, final VideoRewardCallback callback) {
        final boolean rewardVideo = AdVideoHelper.REWARD_VIDEO.equals(adData.getType());
        // Only the type equal to AdVideoHelper.REWARD_VIDEO has a cooldown.
        if (rewardVideo && getRewardCD() > 0) {
            callback.onAdCD();
            return;
        }
        Activity activity = AdVideoHelper.mainActivity == null ? null : AdVideoHelper.mainActivity.get();
        // Checked before the interstitial branch too, so no ad of any kind plays without a live
        // main activity.
        if (activity == null) {
            callback.onAdError();
            return;
        }
        OnAdShowListner listener = new OnAdShowListner() {
            @Override
            public void error(int code, AdData data) {
                callback.onAdError();
            }

            @Override
            public void startPlay(AdData data) {
                callback.onAdPlay();
            }

            @Override
            public void reward(boolean reward, AdData data) {
                // A skipped video earns nothing: the caller hears an error, and no cooldown starts.
                if (!reward) {
                    callback.onAdError();
                    return;
                }
                if (rewardVideo) {
                    // elapsedRealtime counts from boot and is not moved by changes to the device
                    // time.
                    lastRewardTime = SystemClock.elapsedRealtime();
                }
                // Both onAdOver forms are called, first with the id of the ad unit that served the
                // ad.
                callback.onAdOver(data.getAdSourceId());
                callback.onAdOver();
            }

            // Both startPlay and adShow report onAdPlay, so the caller may hear it more than once
            // for one ad.
            @Override
            public void adShow(AdData data) {
                callback.onAdPlay();
            }
        };
        if (AdVideoHelper.INTERSTITIAL.equals(adData.getType())) {
            ADInterstitialManager.getInstance().showInterstitial(adData, listener);
            return;
        }
        // A null service means no slot fits this request; the caller gets onAdError.
        IAdVideoService service = AdVideoHelper.getInstance().getAdVideoService(adData);
        if (service == null) {
            callback.onAdError();
            return;
        }
        service.showVideo(activity, adData, listener);
    }

    /**
     * Seconds left of the reward cooldown that the init config sets.
     */
    public static long getRewardCD() {
        if (lastRewardTime == 0) {
            return 0;
        }
        // Example: rewardCD 30 and 12.3 s since the reward give 30000 - 12300 = 17700 ms left.
        long left = ServiceManager.getService(InitConfigService.class).getRewardCD() * 1000L - (SystemClock.elapsedRealtime() - lastRewardTime);
        // Rounds up to whole seconds: 17700 ms reads 18, 1 ms still reads 1, and a spent cooldown
        // reads 0.
        return left > 0 ? (left + 999) / 1000 : 0;
    }

    /**
     * Lays the banner container over the game activity's content and shows the banner there.
     */
    public static void onGameStart() {
        // Precondition: AdVideoHelper.mainActivity holds a live activity.
        Activity activity = AdVideoHelper.mainActivity.get();
        RelativeLayout container = new RelativeLayout(activity);
        // addContentView layers the full-size container over the existing content instead of
        // replacing it.
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adContainer = new WeakReference<ViewGroup>(container);
        ADBannerManager.getInstance().showBanner(container);
    }
}
