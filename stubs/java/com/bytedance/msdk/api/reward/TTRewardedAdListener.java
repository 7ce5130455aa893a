/* Stand-in for the ad mediation SDK (an ad service, not served by any registry): only what the SDK calls. */
package com.bytedance.msdk.api.reward;

public interface TTRewardedAdListener {
    void onRewardClick();

    void onRewardedAdClosed();

    void onRewardedAdShow();

    void onRewardVerify(RewardItem rewardItem);

    void onSkippedVideo();

    void onVideoComplete();

    void onVideoError();
}
