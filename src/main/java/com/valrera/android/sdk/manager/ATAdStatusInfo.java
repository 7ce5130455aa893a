package com.valrera.android.sdk.manager;

/**
 * A slot's state: a ready ad, a load on its way, and the ready ad's price.
 */
public class ATAdStatusInfo {
    private final boolean ready;
    private final boolean loading;
    private final ATTopAdInfo topAdInfo;

    public ATAdStatusInfo(boolean ready, boolean loading, double ecpm) {
        this.ready = ready;
        this.loading = loading;
        // Always made, so getATTopAdInfo never returns null, even when no ad is ready.
        this.topAdInfo = new ATTopAdInfo(ecpm);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLoading() {
        return loading;
    }

    public ATTopAdInfo getATTopAdInfo() {
        return topAdInfo;
    }

    public static class ATTopAdInfo {
        private final double ecpm;

        /**
         * Package-private: only ATAdStatusInfo builds one.
         */
        ATTopAdInfo(double ecpm) {
            this.ecpm = ecpm;
        }

        public double getEcpm() {
            return ecpm;
        }
    }
}
