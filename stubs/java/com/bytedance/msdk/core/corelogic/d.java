/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.core.corelogic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.msdk.StandInNetwork;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.base.TTBaseAd;

import java.util.Collections;
import java.util.List;

/**
 * One ad's load: it answers on the main looper, and holds the loaded ad with its unit's price.
 */
public class d {
    public interface Result {
        void loaded();

        void failed(AdError error);
    }

    private final String adUnitId;
    private List<TTBaseAd> ads;

    public d(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The loaded ads, best first. */
    private List<TTBaseAd> C() {
        return ads;
    }

    public void load(final Result result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Integer failure = StandInNetwork.takeFailure(adUnitId);
                if (failure != null) {
                    result.failed(new AdError(failure, "load failed"));
                    return;
                }
                ads = Collections.singletonList(new TTBaseAd(StandInNetwork.getPrice(adUnitId)));
                result.loaded();
            }
        });
    }

    public boolean isReady() {
        return ads != null;
    }

    /** A shown or destroyed ad is no longer ready. */
    public void release() {
        ads = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** A placeholder ad view with a word on it; onShown runs once it is on screen. */
    public static TextView placeholder(Context context, String word, int textColor, int color, final Runnable onShown) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(textColor);
        view.setBackgroundColor(color);
        view.setMinHeight(100);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onShown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    public String getPreEcpm() {
        return ads == null ? "0" : String.valueOf(ads.get(0).getCpm());
    }
}
