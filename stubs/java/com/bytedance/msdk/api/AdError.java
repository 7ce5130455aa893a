/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api;

public class AdError {
    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
