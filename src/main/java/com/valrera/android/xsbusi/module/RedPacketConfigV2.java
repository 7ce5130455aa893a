package com.valrera.android.xsbusi.module;

import java.util.List;

public class RedPacketConfigV2 extends BaseRespBean {
    public Data data;

    public static class Data {
        /**
         * Today's gain over all sources past which packets pay their excess; 0 = no limit.
         */
        public int totalLimit;
        /**
         * One item per red-packet source.
         */
        public List<RedPacketItem> baseTvConfig;
    }
}
