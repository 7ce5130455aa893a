/*
 * Keeps a queue of banner ads loaded through the ad SDK and shows one at a time at the bottom of
 * the shared container XSAdSdk.adContainer. showBanner first empties the container, then takes the
 * earliest queued banner that has a view, and then starts a timer on the main thread. While the
 * game activity is in the foreground, each tick either loads a fresh banner with waitForRefresh
 * set, when one is on screen or none is ready, or shows a ready one. When a load finishes with
 * waitForRefresh set, the load listener calls showBanner itself, so loading and showing chain into
 * each other. Failed loads are parked and destroyed on the next successful load, and closing a
 * banner empties the container and retries after 10 seconds.
 */
package com.valrera.android.sdk.manager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.banner.TTAdBannerListener;
import com.bytedance.msdk.api.banner.TTAdBannerLoadCallBack;
import com.bytedance.msdk.api.banner.TTBannerViewAd;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ADBannerManager {
    private static ADBannerManager adManager;
    /**
     * Bound to the main looper, so each timer tick, and the showBanner it may call, runs on the UI
     * thread that view changes need.
     */
    private Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Seconds between timer ticks, multiplied by 1000 when posted. It takes the configured banner
     * rate after a successful show, and 10 otherwise.
     */
    public int refreshTime = 30;
    /**
     * Starts false, so ticks do nothing until onGameActivityResume has been called.
     */
    private boolean isForeground;
    /**
     * Set by a tick that asked for a new banner, and read in onAdLoaded to show that banner as
     * soon as it loads.
     */
    private volatile boolean waitForRefresh;
    /**
     * Banners that are loading or loaded, in request order; a banner leaves it when its view is
     * cleared or its load fails.
     */
    private LinkedList<TTBannerViewAd> mBannerViews = new LinkedList<>();
    private List<TTBannerViewAd> mFailedAds = new ArrayList<>();

    public static ADBannerManager getInstance() {
        if (adManager == null) {
            adManager = new ADBannerManager();
        }
        return adManager;
    }

    public void loadBannerAd() {
        mBannerViews.add(createNewBannerAd());
    }

    public void onGameActivityPause() {
        isForeground = false;
    }

    public void onGameActivityResume() {
        isForeground = true;
    }


    /**
     * Destroys each parked failed banner and ignores per-ad errors, so one failing destroy does
     * not stop the rest; then it empties the list.
     */
    private void clearFailAd() {
        try {
            for (TTBannerViewAd bannerViewAd : mFailedAds) {
                try {
                    bannerViewAd.destroy();
                } catch (Exception e) {
                }
            }
            mFailedAds.clear();
        } catch (Exception e) {

        }
    }

    /**
     * Sends a banner_show event with a fixed source of -1 and the network's rit id; JSON errors
     * are dropped.
     */
    private void reportBannerShow(String ritId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("source", "-1");
            jo.put("ad_type", "banner");
            jo.put("sourceid", ritId);
            UnityNative.OnEventString("banner_show", jo.toString());
        } catch (Exception e) {
        }

    }

    /**
     * Returns as soon as the load starts, so the caller queues an ad whose view is not ready yet.
     * Each listener holds this one ad, so its callbacks know which banner they concern.
     */
    private TTBannerViewAd createNewBannerAd() {
        TTBannerViewAd bannerViewAd = new TTBannerViewAd(AdVideoHelper.mainActivity.get(), AdID.getAdID("banner_ad"));
        bannerViewAd.setRefreshTime(3000);
        bannerViewAd.setAllowShowCloseBtn(true);
        bannerViewAd.setTTAdBannerListener(new BannerListener(bannerViewAd));
        bannerViewAd.loadAd(new AdSlot.Builder()
                .setAdStyleType(1)
                .setBannerSize(4).build(), new BannerLoadListener(bannerViewAd));
        return bannerViewAd;
    }

    /**
     * Empties the container first, which also stops the timer; the timer is started again at the
     * end in both cases.
     */
    public void showBanner(ViewGroup adContainer) {
        try {
            cleanBannerShow(adContainer);
            View bannerView = getReadyBanner();
            if (bannerView != null) {
                addBannerView(adContainer, bannerView);
                // With no ready banner the next tick comes in 10 seconds instead of the configured
                // rate.
                refreshTime = ServiceManager.getService(InitConfigService.class).getBannerRate();
            } else {
                refreshTime = 10;
            }

            startAutoRefresh();
        } catch (Exception e) {
            XSSDKDebug.onError("ERROR_showBanner");
        }


    }

    /**
     * Removing pending callbacks first keeps at most one tick queued. The runnable posts itself
     * again, so ticks continue in the background until stopAutoRefresh runs.
     */
    private void startAutoRefresh() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isForeground) {
                    // For example, with a banner on screen a replacement is loaded, and its
                    // onAdLoaded swaps it in. With an empty container and a ready banner, the
                    // banner is shown at once.
                    if (hasBannerShow() || getReadyBanner() == null) {
                        waitForRefresh = true;
                        ADBannerManager.this.loadBannerAd();
                    } else {
                        if (XSAdSdk.adContainer != null && XSAdSdk.adContainer.get() != null) {
                            showBanner(XSAdSdk.adContainer.get());
                        }
                    }
                }

                // If showBanner ran above, it has already posted a tick; this call removes that
                // tick and posts a new one, so one tick stays pending.
                startAutoRefresh();
            }
        }, refreshTime * 1000);
    }

    private void stopAutoRefresh() {
        waitForRefresh = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Expects the view's tag to be the banner ad set in getReadyBanner, so that the ad can be
     * dropped from the queue and destroyed from the view alone.
     */
    private void clearBannerView(View view) {
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            TTBannerViewAd bView = (TTBannerViewAd) view.getTag();
            mBannerViews.remove(bView);
            bView.destroy();

        }
    }

    /**
     * The chosen banner stays in the queue; tagging its view with its owner lets clearBannerView
     * find the ad later.
     */
    private View getReadyBanner() {
        for (TTBannerViewAd bannerViewAd : mBannerViews) {
            View bannerView = bannerViewAd.getBannerView();
            if (bannerView != null) {
                bannerView.setTag(bannerViewAd);
                return bannerView;
            }
        }
        return null;
    }

    /**
     * The view fills the width, is 58dp high and aligned to the bottom, using RelativeLayout
     * params inside the container.
     */
    private void addBannerView(ViewGroup adContainer, View bannerView) {
        RelativeLayout.LayoutParams rLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(AdVideoHelper.mainActivity.get(), 58));
        rLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adContainer.addView(bannerView, rLP);
    }


    /**
     * Any child in the shared container counts as a shown banner.
     */
    public boolean hasBannerShow() {
        return XSAdSdk.adContainer != null && XSAdSdk.adContainer.get() != null && XSAdSdk.adContainer.get().getChildCount() > 0;
    }


    /**
     * Stops the timer before touching views. The children are copied before removeAllViews because
     * they are no longer reachable afterwards, and each one is then destroyed along with its ad.
     */
    public void cleanBannerShow(ViewGroup adContainer) {
        stopAutoRefresh();
        try {
            List<View> detailViews = new ArrayList<>();
            if (adContainer != null && adContainer.getChildCount() > 0) {
                for (int i = 0; i < adContainer.getChildCount(); i++) {
                    detailViews.add(adContainer.getChildAt(i));
                }
                adContainer.removeAllViews();
            }

            for (View view : detailViews) {
                clearBannerView(view);
            }


        } catch (Exception e) {
            XSSDKDebug.onError("ERROR_cleanBannerShow");
        }
    }


    private class BannerLoadListener implements TTAdBannerLoadCallBack {
        private TTBannerViewAd mBannerViewAd;

        public BannerLoadListener(TTBannerViewAd ad) {
            this.mBannerViewAd = ad;
        }

        @Override
        public void onAdFailedToLoad(AdError adError) {
            // Taking the ad out of the queue keeps getReadyBanner from choosing it; the ad is
            // destroyed later by clearFailAd, not inside its own callback.
            mBannerViews.remove(mBannerViewAd);
            mFailedAds.add(mBannerViewAd);
        }




        @Override
        public void onAdLoaded() {
            mFailedAds.remove(mBannerViewAd);
            clearFailAd();


            // The flag is cleared before showBanner, and showBanner's stopAutoRefresh clears it
            // too, so one tick's request is shown only once.
            if (waitForRefresh) {
                waitForRefresh = false;
                if (XSAdSdk.adContainer != null && XSAdSdk.adContainer.get() != null) {
                    showBanner(XSAdSdk.adContainer.get());
                }
            }


        }


    }

    private class BannerListener implements TTAdBannerListener {
        private TTBannerViewAd mBannerViewAd;

        public BannerListener(TTBannerViewAd ad) {
            this.mBannerViewAd = ad;
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdShow() {
            if (mBannerViewAd != null) {
                mBannerViewAd.getBannerView();
                reportBannerShow(mBannerViewAd.getAdNetworkRitId());
            }
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {
            // Destroys the closed banner and any other child of the container, then tries again in
            // 10 seconds.
            cleanBannerShow(XSAdSdk.adContainer.get());
            refreshTime = 10;
            startAutoRefresh();
        }

        @Override
        public void onAdClicked() {

        }
    }

}
