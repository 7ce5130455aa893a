package com.valrera.android.xsbusi.gamemodule;

import java.util.UUID;

/**
 * One red packet handed to the game; configId names it in later open, close and claim calls.
 */
public class RedPacketRewardConfig {
    /**
     * A fresh random id per object, so two packets from the same source still differ.
     */
    public String configId = UUID.randomUUID().toString();
    public int value;
    public int type;
    public int videovalue;
    public int rid;
    public boolean closeable;
    public int sourceId;
    public int index;
    public int doublevalue;
}
