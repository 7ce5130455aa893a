/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a run sets for the stand-in's ad units: each unit's price, a failure for its next load, and
 * a skip of its next video.
 */
public class StandInNetwork {
    private static final Map<String, Double> prices = new HashMap<>();
    private static final Map<String, Integer> nextFailures = new HashMap<>();
    private static final Set<String> nextSkips = new HashSet<>();

    public static synchronized void setPrice(String adUnitId, double cpm) {
        prices.put(adUnitId, cpm);
    }

    public static synchronized double getPrice(String adUnitId) {
        Double price = prices.get(adUnitId);
        return price == null ? 0 : price;
    }

    public static synchronized void failNextLoad(String adUnitId, int code) {
        nextFailures.put(adUnitId, code);
    }

    /** The failure code set for this unit's next load, taken once; null when none. */
    public static synchronized Integer takeFailure(String adUnitId) {
        return nextFailures.remove(adUnitId);
    }

    /** The user skips this unit's next video. */
    public static synchronized void skipNextVideo(String adUnitId) {
        nextSkips.add(adUnitId);
    }

    /** True once for the unit whose next video is skipped. */
    public static synchronized boolean takeSkip(String adUnitId) {
        return nextSkips.remove(adUnitId);
    }

    public static synchronized void reset() {
        prices.clear();
        nextFailures.clear();
        nextSkips.clear();
    }
}
