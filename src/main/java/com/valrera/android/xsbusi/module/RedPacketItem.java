package com.valrera.android.xsbusi.module;

/**
 * One red-packet source as the server configures it.
 */
public class RedPacketItem {
    public int id;
    /**
     * GameDataService multiplies a claim by this, counting 0 or less as 1.
     */
    public int isdouble;
    public int hasClose;
    public int excess;
    public int redBeanLimit;
    /**
     * "value" or "min,max".
     */
    public String baseBeans;
    /**
     * Weights of the packet types, the type being the index: "0,50,50" gives type 1 or 2.
     */
    public String types;
    /**
     * Floating packets: "total,videoLimit".
     */
    public String redPackets;
    public int scene;
    public int sceneParmas;
    public int fullScreen;
    public int fullScreenparams;
    public int cd;
}
