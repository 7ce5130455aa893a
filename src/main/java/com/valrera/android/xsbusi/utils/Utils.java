package com.valrera.android.xsbusi.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Random;

public class Utils {
    private static long lastClickTime;

    /**
     * Adds 0.5 before the cast so positive values round to the nearest pixel: 10 dp at density
     * 2.75 is 27.5, plus 0.5 gives 28.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 0 for empty or unreadable text.
     */
    public static float getFloatValue(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getIntValue(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the last click was under 500 ms ago; every call counts as a click.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A lastClickTime of 0 means no click yet, so the first call is never fast. Elapsed
        // realtime is not moved by wall-clock changes.
        boolean fast = lastClickTime != 0 && now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    /**
     * Picks an index of the comma-separated weights, each with its weight's share: "0,30,70" gives
     * 1 three times in ten and 2 otherwise. -1 when no weight is above 0.
     */
    public static int randomArrayIndex(String weights) {
        if (TextUtils.isEmpty(weights)) {
            return -1;
        }
        String[] arr = weights.split(",");
        int total = 0;
        for (String w : arr) {
            // Negative and unreadable weights count as 0, the same as in the pick loop, so the two
            // sums agree.
            total += Math.max(0, getIntValue(w));
        }
        if (total <= 0) {
            return -1;
        }
        // r lies in [0, total). With "0,30,70", r of 0 to 29 goes below 0 at index 1 and 30 to 99
        // at index 2. A zero weight is never picked.
        int r = new Random().nextInt(total);
        for (int i = 0; i < arr.length; i++) {
            r -= Math.max(0, getIntValue(arr[i]));
            if (r < 0) {
                return i;
            }
        }
        // Not reached when total is above 0, because subtracting every weight takes r below 0.
        return -1;
    }
}
