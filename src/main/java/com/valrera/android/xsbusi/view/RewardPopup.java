/*
 * Shows a full-screen overlay above the main activity's content after a red packet reward, with
 * the coins gained, the cash value of the stored amount and a native ad. showRewardPopup builds
 * the popup on the UI thread and attaches it to android.R.id.content. The constructor registers an
 * application-wide lifecycle callback that passes resume and pause of the game's main activity to
 * the ad. A tap anywhere, or destruction of that activity, goes through dismiss, which unregisters
 * the callback, detaches the view and destroys the ad.
 */
package com.valrera.android.xsbusi.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.msdk.api.format.TTNativeAdView;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.manager.ADNativeManager;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketService;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.text.DecimalFormat;
import java.util.Random;

public class RewardPopup extends FrameLayout {
    private TTNativeAdView mAdView;
    private ADNativeManager.XSAdNative mNativeAd;

    public RewardPopup(Context context, int sourceId, int yuan) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.reward_popup, this);
        initView(sourceId, yuan);
        // Registration comes after initView, so mNativeAd is already set when the first callback
        // arrives; dismiss is the only place that unregisters it.
        ValreRaApplication.mApplication.registerActivityLifecycleCallbacks(mLifeCallback);
    }

    private void initView(int sourceId, int yuan) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvReward = findViewById(R.id.tvReward);
        TextView tvCrashTip = findViewById(R.id.tvCrashTip);
        tvReward.getPaint().setFakeBoldText(true);
        tvReward.setText("红包币 + " + yuan);
        // The stored amount is divided by 10000 and shown with at most two decimals; for example
        // 15000 gives 1.5 and the text "可兑换1.5元".
        tvCrashTip.setText(String.format("可兑换%s元", new DecimalFormat("#.##").format(ServiceManager.getService(GameDataService.class).getAmount() / 10000f)));
        mAdView = findViewById(R.id.adview);
        showNativeAd(sourceId);

        View fakeAdView = findViewById(R.id.fakeAdview);
        ViewGroup.LayoutParams layoutParams = fakeAdView.getLayoutParams();
        // The placeholder view takes the shared native ad height constant.
        layoutParams.height = ADNativeManager.NATIVE_AD_HEIGHT;
        fakeAdView.setLayoutParams(layoutParams);


    }

    private void showNativeAd(int sourceId) {
        // No ad may be available for this source; the popup then shows without one, and any render
        // failure is ignored the same way.
        mNativeAd = ADNativeManager.getInstance().getNativeAd(sourceId);
        if (mNativeAd == null) {
            return;
        }
        try {
            mNativeAd.renderAdView(mAdView);
        } catch (Exception e) {

        }
    }

    private Application.ActivityLifecycleCallbacks mLifeCallback = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only the activity whose class name matches XSBusi.getGameMainCls() drives the ad;
            // events from every other activity are ignored.
            if (!XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                return;
            }
            onResume();

        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                return;
            }
            onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (!XSBusi.getGameMainCls().equals(activity.getClass().getName())) {
                return;
            }
            // Destroying the main activity removes the popup, frees the ad and unregisters this
            // callback.
            dismiss();
        }
    };

    private void onResume() {
        try {
            if (mNativeAd != null) {
                mNativeAd.onResume();
            }
        }catch (Exception e){

        }
    }

    private void onPause() {
        try {
            if (mNativeAd != null) {
                mNativeAd.onPause();
            }
        }catch (Exception e){

        }
    }

    public void dismiss() {
        try {
            // Unregistering first means no later resume or pause can reach an ad that is about to
            // be destroyed.
            ValreRaApplication.mApplication.unregisterActivityLifecycleCallbacks(mLifeCallback);
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (mNativeAd != null) {
                mNativeAd.destroy();
            }
        }catch (Exception e){

        }
    }

    public static void showRewardPopup(RedPacketRewardConfig config, int yuan) {
        // mainActivity is a weak reference; nothing is shown if it was never set or its activity
        // has been collected.
        if (AdVideoHelper.mainActivity == null) {
            return;
        }
        if (AdVideoHelper.mainActivity.get() == null) {
            return;
        }
        AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity is read again when the runnable runs; if it is gone by then,
                    // the error is caught below and reported instead of crashing.
                    RewardPopup rewardPopup = new RewardPopup(AdVideoHelper.mainActivity.get(), config.sourceId, yuan);
                    FrameLayout fl = AdVideoHelper.mainActivity.get().findViewById(android.R.id.content);
                    fl.addView(rewardPopup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    UnityNative.OnEvent("RewardPopup:" + config.sourceId);
                    // show a delayed interstitial with the configured percentage chance
                    if (new Random().nextInt(100) < ServiceManager.getService(InitConfigService.class).getRandomAfter()) {
                        // nextInt(100) yields 0 to 99, so a configured value of 30 triggers on 30
                        // of 100 outcomes; 0 never triggers and 100 or more always does.
                        ServiceManager.getService(RedPacketService.class).showIntersitialDelay(config.sourceId);
                    }
                } catch (Throwable e) {
                    XSSDKDebug.onError("ERROR_RewardPopup_showRewardPopup");
                }
            }
        });

    }
}
