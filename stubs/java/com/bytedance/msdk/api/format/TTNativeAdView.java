/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.format;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame a native ad renders into. */
public class TTNativeAdView extends FrameLayout {
    public TTNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
