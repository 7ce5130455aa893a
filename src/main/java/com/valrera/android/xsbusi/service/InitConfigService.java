package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.BaseRespBean;

/**
 * The server's init config; until it arrives, floating packets are off, chances are 0, the
 * banner refreshes every 30 s, bidding is off and rewards have no cooldown.
 */
public class InitConfigService extends BaseService<InitConfigService.InitConfig> {

    public static class InitConfig extends BaseRespBean {
        public Data data;
    }

    public static class Data {
        public boolean floatOpen;
        public int randomRewardPage;
        public int randomBefore;
        public int randomAfter;
        /**
         * Stays 30 when there is no config or the answer leaves bannerRate out.
         */
        public int bannerRate = 30;
        public boolean biddingOpen;
        /**
         * Seconds between two reward videos.
         */
        public int rewardCD;
    }

    private Data data() {
        // Read once, so both checks and the return see the same answer.
        InitConfig c = config;
        // A missing config or data gives fresh defaults, so the getters never throw.
        return c != null && c.data != null ? c.data : new Data();
    }

    public boolean isFloatOpen() {
        return data().floatOpen;
    }

    public int getRandomRewardPage() {
        return data().randomRewardPage;
    }

    public int getRandomBefore() {
        return data().randomBefore;
    }

    public int getRandomAfter() {
        return data().randomAfter;
    }

    public int getBannerRate() {
        return data().bannerRate;
    }

    public boolean isBiddingOpen() {
        return data().biddingOpen;
    }

    public int getRewardCD() {
        return data().rewardCD;
    }
}
