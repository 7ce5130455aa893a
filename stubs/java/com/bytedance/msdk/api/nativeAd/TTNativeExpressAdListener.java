/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.nativeAd;

import android.view.View;

public interface TTNativeExpressAdListener {
    void onRenderSuccess(View view, float width, float height);

    void onRenderFail(View view, String msg, int code);

    void onAdShow();

    void onAdClick();
}
