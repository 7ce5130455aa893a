/*
 * Keeps a pool of native-ad loaders for one placement and hands out a loader that holds an unshown
 * ad. loadNativeAd starts a new request only when no pooled entry is ready and the last request
 * began more than 10 s ago. AdLoadListener stores the returned ads on its XSAdNative, resets the
 * timer and destroys entries whose loads failed earlier. getNativeAd returns a ready entry with
 * the shared event listener attached, or starts a load and returns null; on impression that
 * listener starts the next load and reports a "native_show" event. Callers render with
 * renderAdView, forward onResume and onPause, and call destroy to drop the entry from the pool.
 */
package com.valrera.android.sdk.manager;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.GDTExtraOption;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.nativeAd.TTNativeAd;
import com.bytedance.msdk.api.nativeAd.TTNativeAdLoadCallback;
import com.bytedance.msdk.api.nativeAd.TTUnifiedNativeAd;
import com.valrera.android.sdk.utils.UnityNative;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ADNativeManager {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ADNativeManager adManager;
    /**
     * Start of the latest request in ms; 0 means no request is pending, so the 10 s check passes
     * at once.
     */
    private volatile long loadStart = 0;
    /**
     * Every XSAdNative created by loadNativeAd, whether loaded, pending, shown or failed; entries
     * leave only through XSAdNative.destroy.
     */
    private List<XSAdNative> mNativeAds = new ArrayList<>();
    /**
     * Entries whose load failed. They also stay in mNativeAds, never ready, until the next
     * successful load destroys them.
     */
    private List<XSAdNative> mFailedAds = new ArrayList<>();

    /**
     * Source from the latest getNativeAd call, read when an impression is reported; a later call
     * overwrites it even while an earlier ad is still on screen.
     */
    private int source;

    /**
     * Set by getAdSlot to the screen height divided by 2.8, e.g. 2400 px gives 857; 0 until the
     * first request is built.
     */
    public static int NATIVE_AD_HEIGHT;

    public static ADNativeManager getInstance() {
        if (adManager == null) {
            adManager = new ADNativeManager();
        }
        return adManager;
    }

    /**
     * Does nothing when a ready entry exists or a request started within the last 10 000 ms: a
     * call 4 s after the previous start is dropped silently, a call 11 s after starts a new one.
     */
    public void loadNativeAd() {
        XSAdNative readyNative = getReadyNative();
        if (readyNative == null) {
            long curTime = System.currentTimeMillis();
            if (curTime - loadStart > 10000) { //10s后才能开始请求新的广告
                TTUnifiedNativeAd nativeAd = new TTUnifiedNativeAd(AdVideoHelper.mainActivity.get(), AdID.getAdID("native_ad"));

                XSAdNative xsAdNative = new XSAdNative(mNativeAds, nativeAd);
                // The callback is bound to this wrapper so the ads fill the right pool entry.
                nativeAd.loadAd(getAdSlot(), new AdLoadListener(xsAdNative));
                onAdLoadStart();
                mNativeAds.add(xsAdNative);
            }
        }
    }

    /**
     * Returns the first entry in insertion order that has ads and has not been rendered; null when
     * the pool is empty or every entry is shown, pending or failed.
     */
    private XSAdNative getReadyNative() {
        for (XSAdNative xsAdNative : mNativeAds) {
            if (xsAdNative.isReady()) {
                return xsAdNative;
            }
        }
        return null;
    }

    private synchronized void onAdLoadStart() {
        // Each request that passes the 10 s check sets the start time, so a request that never
        // answers blocks new ones for 10 s only.
        loadStart = System.currentTimeMillis();
    }

    /**
     * Wraps one loader with the ads it returned. It is ready from setAds until renderAdView marks
     * it shown, and stays in the pool until destroy.
     */
    public static class XSAdNative {

        /**
         * Ads delivered by onAdLoaded; null while the request is pending. Only the first one is
         * rendered.
         */
        private List<TTNativeAd> mads;
        private TTUnifiedNativeAd nativeAd;
        /**
         * The manager's shared pool, kept so destroy can remove this entry.
         */
        private List<XSAdNative> nativeAds;
        private boolean hasShow;
        private TTNativeAd showAd;
        private XSNativeEventListener listener;


        public XSAdNative(List<XSAdNative> nativeAds, TTUnifiedNativeAd nativeAd) {
            this.nativeAd = nativeAd;
            this.nativeAds = nativeAds;
        }

        /**
         * Needs a non-empty ad list and no earlier render; an empty list from the loader leaves
         * the entry unready for good.
         */
        public boolean isReady() {
            if (mads != null && !mads.isEmpty() && !hasShow) {
                return true;
            }
            return false;
        }

        public void setAds(List<TTNativeAd> ads) {
            mads = ads;
        }

        public void destroy() {
            try {
                // Removing itself from the shared list first means a later getReadyNative
                // scan no longer sees it. Any exception from the removal or the destroy calls is
                // swallowed.
                nativeAds.remove(XSAdNative.this);
                nativeAd.destroy();
                if (mads != null) {
                    for (TTNativeAd ad : mads) {
                        ad.destroy();
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Marks the entry shown first, so even a null first ad takes it out of getReadyNative.
         * Call only after isReady returned true, since mads.get(0) needs a non-empty list.
         */
        public void renderAdView(FrameLayout container) {
            hasShow = true;
            showAd = mads.get(0);
            if (showAd == null) {
                return;
            }

            // The listener set by getNativeAd goes into the view, so impressions on it report to
            // the manager.
            View view = NativeRender.getNativeAdView(AdVideoHelper.mainActivity.get(), showAd, listener);
            if (view != null) {
                container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        public void setListener(XSNativeEventListener listener) {
            this.listener = listener;
        }

        /**
         * Lifecycle calls do nothing until renderAdView has picked showAd.
         */
        public void onResume() {
            if (showAd != null) {
                showAd.resume();
            }
        }

        public void onPause() {
            if (showAd != null) {
                showAd.onPause();
            }
        }
    }

    /**
     * Builds a request for one template ad sized to the screen width with wrapping height,
     * recording NATIVE_AD_HEIGHT as a side effect.
     */
    private AdSlot getAdSlot() {
        DisplayMetrics dm = AdVideoHelper.mainActivity.get().getResources().getDisplayMetrics();

        NATIVE_AD_HEIGHT = (int) (dm.heightPixels / 2.8f);


        //创建广告请求参数AdSlot
        return new AdSlot.Builder()
                .setAdStyleType(1) //个性化模板广告
                .setUserID(UnityNative.getPhoneID())//用户id,必填参数
                .setOrientation(1)//必填参数，期望视频的播放方向
                .setTTVideoOption(getTTVideoOption())
                .setImageAdSize(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAdCount(1)
                .build();
    }


    /**
     * The GDT-specific option autoplays muted while the general video option keeps sound on.
     */
    private TTVideoOption getTTVideoOption() {
        GDTExtraOption gdtExtraOption = new GDTExtraOption.Builder()
                .setGDTAutoPlayMuted(true)
                .setFeedExpressType(2)
                .build();

        return new TTVideoOption.Builder()
                .setMuted(false)
                .setGDTExtraOption(gdtExtraOption)
                .build();
    }

    /**
     * The source is stored before the check, so even a null result changes what later impressions
     * report. With nothing ready it starts a load, subject to the 10 s gap, and the caller must
     * ask again later.
     */
    public XSAdNative getNativeAd(int source) {
        this.source = source;

        XSAdNative readyNative = getReadyNative();
        if (readyNative == null) {
            loadNativeAd();
            return null;
        }

        readyNative.setListener(mNativeEventListener);

        return readyNative;
    }

    /**
     * Shared by every ad handed out; only impressions do anything.
     */
    private XSNativeEventListener mNativeEventListener = new XSNativeEventListener() {
        @Override
        public void onAdImpressed(TTNativeAd ttNativeAd) {
            // Preloads a replacement, since the shown entry is no longer ready.
            loadNativeAd();

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("source", source);
                jsonObject.put("ad_type", "native");
                // If the network id lookup throws, only the sourceid key is missing; the event
                // still fires.
                try {
                    jsonObject.put("sourceid", ttNativeAd.getAdNetworkRitId());
                } catch (Exception e) {
                }
                UnityNative.OnEventString("native_show", jsonObject.toString());

            } catch (Exception e) {
            }
        }

        @Override
        public void onAdClicked(TTNativeAd ttNativeAd) {

        }

        @Override
        public void onAdVideoStart(TTNativeAd ttNativeAd) {
        }

        @Override
        public void onAdVideoEnd(TTNativeAd ttNativeAd) {
        }
    };

    interface XSNativeEventListener {
        void onAdImpressed(TTNativeAd ttNativeAd);

        void onAdClicked(TTNativeAd ttNativeAd);

        void onAdVideoStart(TTNativeAd ttNativeAd);

        void onAdVideoEnd(TTNativeAd ttNativeAd);
    }

    private class AdLoadListener implements TTNativeAdLoadCallback {

        private XSAdNative nativeAd;

        public AdLoadListener(XSAdNative xsAdNative) {
            this.nativeAd = xsAdNative;
        }

        @Override
        public void onAdLoaded(List<TTNativeAd> ads) {
            nativeAd.setAds(ads);
            // Reset so the next loadNativeAd is not held back by the 10 s gap.
            loadStart = 0;

            // Taken off the failed list in case it was added before, then every remaining failed
            // entry is destroyed, which also removes it from mNativeAds.
            mFailedAds.remove(nativeAd);
            clearFailedAd();
        }

        @Override
        public void onAdLoadedFial(AdError adError) {
            loadStart = 0;

            // The entry stays in mNativeAds, never ready, until a later success clears it.
            mFailedAds.add(nativeAd);
        }
    }

    /**
     * Destroys each failed entry, each removing itself from mNativeAds, then empties the list;
     * errors are swallowed so one bad entry does not stop the rest.
     */
    private void clearFailedAd() {
        try {
            for (XSAdNative ad : mFailedAds) {
                try {
                    ad.destroy();
                } catch (Exception e) {
                }
            }
            mFailedAds.clear();
        } catch (Exception e) {
        }
    }
}
