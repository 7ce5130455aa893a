/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.nativeAd;

import android.content.Context;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.core.corelogic.d;

import java.util.ArrayList;
import java.util.List;

/** Loads native express ads: as many as the slot asks for. */
public class TTUnifiedNativeAd {
    private final Context context;
    private final d a;

    public TTUnifiedNativeAd(Context context, String adUnitId) {
        this.context = context;
        a = new d(adUnitId);
    }

    public void loadAd(final AdSlot adSlot, final TTNativeAdLoadCallback callback) {
        a.load(new d.Result() {
            @Override
            public void loaded() {
                List<TTNativeAd> ads = new ArrayList<>();
                for (int i = 0; i < adSlot.getAdCount(); i++) {
                    ads.add(new TTNativeAd(context, a.getAdUnitId()));
                }
                callback.onAdLoaded(ads);
            }

            @Override
            public void failed(AdError error) {
                callback.onAdLoadedFial(error);
            }
        });
    }

    public void destroy() {
        a.release();
    }
}
