/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api;

public class GDTExtraOption {
    public static class Builder {
        public Builder setGDTAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setFeedExpressType(int type) {
            return this;
        }

        public GDTExtraOption build() {
            return new GDTExtraOption();
        }
    }
}
