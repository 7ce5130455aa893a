/*
 * Builds a view for a native ad by wrapping the ad's express view in a FrameLayout.
 * getNativeAdView returns null for non-express ads; for express ads it returns the container at
 * once, before rendering finishes. Listeners are attached before render() is called, and the
 * express view is placed in the container only when onRenderSuccess fires. Show, click, video
 * start and video completion are passed to the XSNativeEventListener when one is given.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.TTDislikeCallback;
import com.bytedance.msdk.api.nativeAd.TTNativeAd;
import com.bytedance.msdk.api.nativeAd.TTNativeExpressAdListener;
import com.bytedance.msdk.api.nativeAd.TTVideoListener;

public class NativeRender {
    /**
     * 获取广告显示View
     */
    public static View getNativeAdView(Activity activity, TTNativeAd ad, ADNativeManager.XSNativeEventListener listener) {
        //如果是模板广告
        if (ad.isExpressAd()) {
            return getExpressAdView(activity, ad,listener);
        }

        // Callers must handle null here, since non-express ads get no view.
        return null;
    }


    private static View getExpressAdView(final Activity activity, final TTNativeAd ad, final ADNativeManager.XSNativeEventListener listener) {

        // Returned empty and filled later by onRenderSuccess, so the caller can add it to a layout
        // right away.
        final FrameLayout adContainerView = new FrameLayout(activity);
        try {
            //设置点击反馈
            if (ad.hasDislike()) {
                // The dislike handlers do nothing, and one is registered only when the ad reports
                // it has dislike.
                ad.setDislikeCallback(activity, new TTDislikeCallback() {
                    @Override
                    public void onSelected(int i, String s) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onRefuse() {

                    }

                    @Override
                    public void onShow() {

                    }
                });
            }

            ad.setTTNativeAdListener(new TTNativeExpressAdListener() {
                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    View expressAdView = ad.getExpressView();
                    FrameLayout.LayoutParams params;
                    //渲染成功 则会拿到view;
                    if (width == FrameLayout.LayoutParams.MATCH_PARENT && height == FrameLayout.LayoutParams.WRAP_CONTENT) {
                        //宽度撑满 高度自适应
                        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        // Any other size is scaled to the screen width with its ratio kept: width
                        // 300 and height 150 on a 1080-pixel screen give 1080 by 540.
                        int w = activity.getResources().getDisplayMetrics().widthPixels;
                        int h = (int) (w * height / width);
                        params = new FrameLayout.LayoutParams(w, h);
                    }
                    // The view is added only if it has no parent, and old children are removed
                    // first, so a repeated callback does not stack views.
                    if (expressAdView != null && expressAdView.getParent() == null) {
                        adContainerView.removeAllViews();
                        adContainerView.addView(expressAdView, params);
                    }
                    adContainerView.setBackgroundColor(Color.WHITE);
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                }

                @Override
                public void onAdShow() {
                    // The listener may be null, in which case the events are dropped.
                    if (listener != null) {
                        listener.onAdImpressed(ad);
                    }
                }

                @Override
                public void onAdClick() {
                    if (listener != null) {
                        listener.onAdClicked(ad);
                    }
                }
            });

            ad.setTTVideoListener(new TTVideoListener() {
                @Override
                public void onVideoStart() {
                    if (listener != null) {
                        listener.onAdVideoStart(ad);
                    }
                }

                @Override
                public void onVideoPause() {

                }

                @Override
                public void onVideoResume() {

                }

                @Override
                public void onVideoError(AdError error) {

                }

                @Override
                public void onVideoCompleted() {
                    if (listener != null) {
                        listener.onAdVideoEnd(ad);
                    }
                }
            });

            //调用render开始渲染广告
            ad.render();

        } catch (Exception e) {
        }
        // Any exception during setup is swallowed, so the container is still returned and may
        // never be filled.
        return adContainerView;

    }
}
