/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.nativeAd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bytedance.msdk.api.TTDislikeCallback;
import com.bytedance.msdk.core.corelogic.d;

/**
 * A native express ad: render() makes its placeholder view, which reports onAdShow once it is on
 * screen.
 */
public class TTNativeAd {
    private final Context context;
    private final String adUnitId;
    private TTNativeExpressAdListener listener;
    private TextView expressView;

    TTNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public boolean isExpressAd() {
        return true;
    }

    public boolean hasDislike() {
        return false;
    }

    public void setDislikeCallback(Activity activity, TTDislikeCallback callback) {
    }

    public void setTTNativeAdListener(TTNativeExpressAdListener listener) {
        this.listener = listener;
    }

    public void setTTVideoListener(TTVideoListener listener) {
    }

    public void render() {
        expressView = d.placeholder(context, "AD · Native", Color.WHITE, Color.rgb(33, 150, 243), new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
        });
        if (listener != null) {
            listener.onRenderSuccess(expressView, -1.0f, -2.0f);
        }
    }

    public View getExpressView() {
        return expressView;
    }

    public String getAdNetworkRitId() {
        return adUnitId;
    }

    public void resume() {
    }

    public void onPause() {
    }

    public void destroy() {
    }
}
