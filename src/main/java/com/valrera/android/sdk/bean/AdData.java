package com.valrera.android.sdk.bean;

/**
 * One ad request: the caller's id and source, the ad type (reward_video, full_video,
 * interstitial), whether it pays a red packet, and the ad unit that served it.
 */
public class AdData {
    private String id;
    private String source;
    /**
     * XSAdSdk.showAd compares this with AdVideoHelper.REWARD_VIDEO and INTERSTITIAL to choose the
     * path.
     */
    private String type;
    private boolean redPacket;
    /**
     * Read by XSAdSdk when a reward is paid, and handed to onAdOver(String).
     */
    private String adSourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRedPacket() {
        return redPacket;
    }

    public void setRedPacket(boolean redPacket) {
        this.redPacket = redPacket;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }
}
