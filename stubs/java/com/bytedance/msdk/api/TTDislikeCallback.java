/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api;

public interface TTDislikeCallback {
    void onSelected(int position, String value);

    void onCancel();

    void onRefuse();

    void onShow();
}
