package com.valrera.android.xsbusi.service;

/**
 * The server's clock: the device clock corrected by the Date of the server's last answer.
 */
public class TimeService {
    private volatile long offset;

    void onServerTime(long serverTime) {
        // getDate gives 0 when the answer has no Date header; that keeps the old offset.
        if (serverTime > 0) {
            offset = serverTime - System.currentTimeMillis();
        }
    }

    public long getCurrentTime() {
        // The offset is 0 until the first answer, so the device clock is used until then.
        return System.currentTimeMillis() + offset;
    }
}
