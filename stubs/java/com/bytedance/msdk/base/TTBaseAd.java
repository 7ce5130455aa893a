/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.base;

public class TTBaseAd {
    private final double cpm;

    public TTBaseAd(double cpm) {
        this.cpm = cpm;
    }

    public double getCpm() {
        return cpm;
    }
}
