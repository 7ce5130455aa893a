package com.valrera.android.sdk.bean;

/**
 * One withdrawable amount of the daily bonus; plan is the progress fraction, 1 = done.
 */
public class BonusConfig {
    /**
     * Kept as the server's text; nothing here parses it.
     */
    public String amount;
    public String plan;
    public String info;
}
