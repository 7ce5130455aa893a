package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.RedPacketItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The player's red-packet counters and coins (10000 coins = 1 yuan), kept in DataCenter. Today's
 * gain counts from the server's day, so a new day starts from zero.
 */
public class GameDataService {
    private static final String KEY_AMOUNT = "RP_AMOUNT";
    private static final String KEY_GAIN = "RP_GAIN_";
    private static final String KEY_RANDOM_COUNT = "RP_RANDOM_COUNT_";
    private static final String KEY_CLOSE_COUNT = "RP_CLOSE_COUNT_";

    public static int getTodayGain() {
        return DataCenter.getInt(todayKey(), 0);
    }

    public static int getTodayGain(int id) {
        // A source's gain is kept under today's key plus "_" and the id.
        return DataCenter.getInt(todayKey() + "_" + id, 0);
    }

    /**
     * Gains are kept under the server's day, so a new day reads zero.
     */
    private static String todayKey() {
        // yy-MM-dd is applied in the device's time zone to the server's clock.
        return KEY_GAIN + new SimpleDateFormat("yy-MM-dd").format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
    }

    public static int getRandomCount(int source) {
        return DataCenter.getInt(KEY_RANDOM_COUNT + source, 0);
    }

    public static void setRandomCount(int source, int count) {
        DataCenter.putInt(KEY_RANDOM_COUNT + source, count);
    }

    public static int getRedPacketCloseCount(int id) {
        return DataCenter.getInt(KEY_CLOSE_COUNT + id, 0);
    }

    public static void setRedPacketCloseCount(int id, int count) {
        DataCenter.putInt(KEY_CLOSE_COUNT + id, count);
    }

    public static void clearRedPacketCloseCount(int id) {
        DataCenter.remove(KEY_CLOSE_COUNT + id);
    }

    /**
     * Grants a claimed packet of this source: its value by the config's rules, times the source's
     * isdouble as the claim went through a video. Adds it to the balance and to today's gain and
     * returns it; 0 when the source is not configured.
     */
    public int onRedPacketReward(int sourceId) {
        RedPacketService redPacketService = ServiceManager.getService(RedPacketService.class);
        RedPacketItem item = redPacketService.getRedPacketItemById(sourceId);
        if (item == null) {
            return 0;
        }
        // Example: a value of 500 with isdouble 2 gives 1000 coins (0.1 yuan). With isdouble 0 it
        // still gives 500.
        int gold = redPacketService.getRewardValue(item) * Math.max(1, item.isdouble);
        // One lock around the three read-then-write updates, so two claims cannot lose an add. It
        // covers only writers that take this lock.
        synchronized (GameDataService.class) {
            // The day key is read once, so all three totals land on the same day, even across
            // midnight.
            String key = todayKey();
            DataCenter.putInt(key, DataCenter.getInt(key, 0) + gold);
            DataCenter.putInt(key + "_" + sourceId, DataCenter.getInt(key + "_" + sourceId, 0) + gold);
            DataCenter.putInt(KEY_AMOUNT, getAmount() + gold);
        }
        return gold;
    }

    public int getAmount() {
        return DataCenter.getInt(KEY_AMOUNT, 0);
    }
}
