/*
 * Picks which ad manager should play a video ad and keeps running eCPM averages in DataCenter. The
 * game calls onSplashReady or onGameStart first; these store the activity and start preloading,
 * and getAdVideoService returns null until one of them has run. For reward videos with bidding
 * open, getAdVideoService compares the ready eCPM of the two reward managers and the full-screen
 * manager, and preloads any idle one. After a video plays, onVideoPlay feeds its eCPM into a
 * lifetime average and a per-day average. The daily figures reset once the formatted current date
 * no longer matches the stored one.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.DeepService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.TimeService;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdVideoHelper {
    /**
     * Type strings compared against AdData.getType(); only REWARD_VIDEO changes the choice in
     * getAdVideoService, and every other type goes to the full-screen manager.
     */
    public static final String REWARD_VIDEO = "reward_video";
    public static final String FULL_VIDEO = "full_video";
    public static final String INTERSTITIAL = "interstitial";
    public static final String BANNER_AD = "banner";
    public static final String NATIVE_AD = "native";
    public static final String FAKE_FULL = "fakefull";

    /**
     * DataCenter keys: the lifetime count and mean, then the per-day count, the per-day mean and
     * the day they belong to.
     */
    private static final String KEY_ECPM_COUNT = "ECPM_COUNT";
    private static final String KEY_ECPM_AVG = "ECPM_AVG";
    private static final String KEY_DAILY_ECPM_COUNT = "ECPM_DAILY_COUNT";
    private static final String KEY_DAILY_ECPM_AVG = "ECPM_DAILY_AVG";
    private static final String KEY_DAILY_DATE = "ECPM_DAILY_DATE";

    /**
     * Held weakly so the stored activity can still be collected; getAdVideoService treats a
     * cleared reference like a missing one.
     */
    public static WeakReference<Activity> mainActivity;

    private static AdVideoHelper adVideoHelper;

    /**
     * Day-level format that tells whether the daily counters belong to today; SimpleDateFormat is
     * not thread-safe, and each use here runs while holding the singleton's lock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    public synchronized static AdVideoHelper getInstance() {
        if (adVideoHelper == null) {
            adVideoHelper = new AdVideoHelper();
        }
        return adVideoHelper;
    }

    /**
     * Only the first reward manager is preloaded here; onGameStart also loads the other reward,
     * full-screen, interstitial, native and banner ads.
     */
    public void onSplashReady(Activity mainActivity) {
        AdVideoHelper.mainActivity = new WeakReference<>(mainActivity);
        ADRewardManager.getInstance().loadRewardAd(null,
                null,
                false);
    }

    /**
     * Refreshes the activity reference, starts loading every ad kind, then notifies XSAdSdk that
     * the game has started.
     */
    public void onGameStart(Activity mainActivity) {
        AdVideoHelper.mainActivity = new WeakReference<>(mainActivity);
        ADRewardManager.getInstance().loadRewardAd(null,
                null,
                false);
        ADFullManager.getInstance().loadRewardAd(null,
                null,
                false);
        ADRewardManager2.getInstance().loadRewardAd(null,
                null,
                false);

        ADInterstitialManager.getInstance().loadRewardAd(null,
                null,
                false);

        ADNativeManager.getInstance().loadNativeAd();

        ADBannerManager.getInstance().loadBannerAd();
        XSAdSdk.onGameStart();
    }


    /**
     * Returns null when no activity has been stored or it has been collected, and also when
     * anything below throws.
     */
    public IAdVideoService getAdVideoService(final AdData adData) {
        if (mainActivity != null && mainActivity.get() != null) {
            try {
                if (REWARD_VIDEO.equals(adData.getType())) {
                    // With bidding off, only the first reward manager is used and no eCPM is
                    // compared.
                    boolean msdkOpen = ServiceManager.getService(InitConfigService.class).isBiddingOpen();
                    if (!msdkOpen) {
                        return ADRewardManager.getInstance();
                    }
                    IAdVideoService service1 = ADRewardManager.getInstance();
                    IAdVideoService service2 = ADRewardManager2.getInstance();
                    IAdVideoService serviceFull = ADFullManager.getInstance();
                    double reward1Ecpm = getEcpmAndCheckService(service1);
                    double reward2Ecpm = getEcpmAndCheckService(service2);
                    double fullEcpm = getEcpmAndCheckService(serviceFull);
                    // If neither reward manager has a ready price, the first is returned even when
                    // the full-screen manager has one, e.g. 0, 0, 4 gives service1.
                    if (reward1Ecpm == 0 && reward2Ecpm == 0) {
                        return service1;
                    } else {
                        // Ties favour service1, then service2: 3, 5, 4 picks service2, and 5, 5, 5
                        // picks service1.
                        if (reward1Ecpm >= reward2Ecpm && reward1Ecpm >= fullEcpm) {
                            return service1;
                        } else if (reward2Ecpm >= reward1Ecpm && reward2Ecpm >= fullEcpm) {
                            // The first manager is told to drop its pending play whenever another
                            // manager wins.
                            service1.clearPlay();
                            return service2;
                        } else {
                            service1.clearPlay();
                            return serviceFull;
                        }
                    }
                } else {
                    return ADFullManager.getInstance();
                }
            } catch (Exception e) {
                // Logs the request as JSON and gives the caller null instead of a service.
                XSSDKDebug.onError("ERROR_GETADSERVICE:" + JSON.toJSONString(adData));
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the top ad's eCPM only when the status says ready and carries top ad info, otherwise
     * 0; a null status also yields 0. When the ad is neither ready nor loading it starts a
     * preload, so a later call may get a price.
     */
    private double getEcpmAndCheckService(IAdVideoService service) {
        /**
         * 这里有可能拿到空的广告信息 检查服务
         */
        ATAdStatusInfo checkAdStatus = service.checkAdStatus();
        if (checkAdStatus != null && checkAdStatus.isReady() && checkAdStatus.getATTopAdInfo() != null) {
            return checkAdStatus.getATTopAdInfo().getEcpm();
        }
        if (checkAdStatus != null && !checkAdStatus.isReady() && !checkAdStatus.isLoading()) {
            service.preLoad();
        }
        return 0;
    }

    /**
     * The incoming string is divided by 100 before averaging, so "250" records 2.5; the lifetime
     * and daily figures get the same value.
     */
    public synchronized void onVideoPlay(String ecpm) {
        float ecpmValue = Utils.getFloatValue(ecpm) / 100f;
        addNewECPM(ecpmValue);
        addDailyECPM(ecpmValue);
    }

    /**
     * 更新总的广告eCPM
     */
    private void addNewECPM(float ecpm) {
        int videoCount = DataCenter.getInt(KEY_ECPM_COUNT, 0);
        float videoECPMAvg = DataCenter.getFloat(KEY_ECPM_AVG, 0);
        // Zero or negative values leave the stored count and average untouched. The mean is
        // updated incrementally: count 2, average 3.0 and a new 6.0 give count 3 and (3.0*2+6.0)/3
        // = 4.0.
        if (ecpm > 0) {
            videoCount++;
            videoECPMAvg = (videoECPMAvg * (videoCount - 1) + ecpm) / videoCount;
            DataCenter.putInt(KEY_ECPM_COUNT, videoCount);
            DataCenter.putFloat(KEY_ECPM_AVG, videoECPMAvg);
            // DeepService receives the new lifetime count and average after each accepted value.
            ServiceManager.getService(DeepService.class).onKeyCPM(videoCount, videoECPMAvg);
        }
    }

    /**
     * 更新每天的广告eCPM
     */
    private void addDailyECPM(float ecpm) {
        // Runs first so that a previous day's count and average are wiped before being extended.
        checkDailyData();
        int videoCount = DataCenter.getInt(KEY_DAILY_ECPM_COUNT, 0);
        float videoECPMAvg = DataCenter.getFloat(KEY_DAILY_ECPM_AVG, 0);
        if (ecpm > 0) {
            videoCount++;
            videoECPMAvg = (videoECPMAvg * (videoCount - 1) + ecpm) / videoCount;
            DataCenter.putInt(KEY_DAILY_ECPM_COUNT, videoCount);
            DataCenter.putFloat(KEY_DAILY_ECPM_AVG, videoECPMAvg);
            // The date is written only when a value is accepted, so a day with only zero values
            // keeps the old date and the counters are cleared again on the next check.
            String date = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
            DataCenter.putString(KEY_DAILY_DATE, date);
        }
    }

    /**
     * A missing stored date (null) also counts as a mismatch and clears both daily counters, while
     * the date key itself is left as it is.
     */
    private synchronized void checkDailyData() {
        String date = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String curDate = DataCenter.getString(KEY_DAILY_DATE, null);
        if (!date.equals(curDate)) {
            DataCenter.remove(KEY_DAILY_ECPM_COUNT);
            DataCenter.remove(KEY_DAILY_ECPM_AVG);
        }
    }

    /**
     * Checks the date before reading, so a previous day's count reads as 0.
     */
    public int getDailyECPMCount() {
        checkDailyData();
        return DataCenter.getInt(KEY_DAILY_ECPM_COUNT, 0);
    }

    /**
     * Same date check as the count, so a stale day's average reads as 0.
     */
    public float getDailyECPMAVG() {
        checkDailyData();
        return DataCenter.getFloat(KEY_DAILY_ECPM_AVG, 0);
    }

    /**
     * 清除当前统计广告数量
     */
    public void clearDailyVideo() {
        // Also drops the stored date, so the next daily update starts from zero and records
        // today's date again.
        DataCenter.remove(KEY_DAILY_DATE);
        DataCenter.remove(KEY_DAILY_ECPM_COUNT);
        DataCenter.remove(KEY_DAILY_ECPM_AVG);
    }

    public static final String MCPM_CLASS = "com.bytedance.msdk.core.corelogic.d";
    public static final String MCPM_METHOD = "C";
}
