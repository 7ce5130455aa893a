/*
 * Builds red-packet reward offers from a server-loaded list of per-source items and registers each
 * offer under its configId in rewardConfigMap. The game asks getRedPacketRewardConfig for an
 * offer, then reports open, close or claim by configId. A claim plays a rewarded video through
 * XSAdSdk.showAd, and the result goes back over the bridge as "redpacket_got". Public entry points
 * first check isConfigDataReady, so calls made before the config arrives return null or do
 * nothing. Source-1 offers outlive a close and are dropped by onGameCreate, which also clears
 * pending claims.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketItem;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.view.RewardPopup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class RedPacketService extends BaseService<RedPacketConfigV2> {

    /**
     * Starts true so the base class sees the config as stale until the first successful update;
     * nothing in this class sets it back to true.
     */
    private boolean expired = true; // 是否过期

    /**
     * Offers handed out and not yet consumed, keyed by configId. An entry is removed on a
     * successful claim, on close (sources other than 1) or in onGameCreate (source 1).
     * getRewardType also counts the source-1 entries here to cap them.
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();

    /**
     * configIds whose reward video is in flight, so a repeated claim does not start a second ad.
     */
    private Set<String> rewardDoingIds = new HashSet<>();

    /**
     * Bound to the main looper, so delayed interstitials run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    /**
     * Overloads default rid and index to 0.
     */
    private RedPacketRewardConfig getRewardConfig(int source) {
        return getRewardConfig(source, 0);
    }

    private RedPacketRewardConfig getRewardConfig(int source, int rid) {
        return getRewardConfig(source, rid, 0);
    }

    /**
     * Returns null and reports an event if the source has no item, the value is 0 or the type is
     * -1. Source 1 skips the value/type event, because its type becomes -1 whenever the switch or
     * cap in getRewardType blocks it. For types 1 and 3, videovalue is value times isdouble, e.g.
     * 50 × 2 = 100.
     */
    private RedPacketRewardConfig getRewardConfig(int source, int rid, int index) {
        RedPacketItem item = getRedPacketItemById(source);
        if (item == null) {
            UnityNative.OnEvent("GETREWARD_ERROR_SOURCENOTFOUND:" + source);
            return null;
        }
        RedPacketRewardConfig rewardConfig = new RedPacketRewardConfig();
        rewardConfig.value = getRewardValue(item);
        rewardConfig.type = getRewardType(item);
        if (rewardConfig.type == 3 || rewardConfig.type == 1) {
            rewardConfig.videovalue = rewardConfig.value*item.isdouble;
        }
        rewardConfig.rid = rid;
        rewardConfig.closeable = item.hasClose == 1;
        rewardConfig.sourceId = source;
        rewardConfig.index = index;
        rewardConfig.doublevalue = item.isdouble;
        if (rewardConfig.value == 0 || rewardConfig.type == -1) {
            if (rewardConfig.sourceId != 1) {
                UnityNative.OnEvent("GETREWARD_ERROR_VORT:" + rewardConfig.value + ":" + rewardConfig.type);
            }
            return null;
        }
        // Registering makes later open, close and claim calls able to find the offer; a repeated
        // configId overwrites the earlier entry.
        rewardConfigMap.put(rewardConfig.configId, rewardConfig);
        return rewardConfig;
    }

    /**
     * Pays item.excess once the daily total limit or the per-item limit is reached; a limit of 0
     * disables that check. The per-item check does not require a nonzero excess, so it can return
     * 0, which getRewardConfig rejects. Otherwise baseBeans is either "a", a fixed amount, or
     * "a,b", drawn from a to b-1. For example, "10,20" gives 10..19 and "20,10" gives 20. Further
     * entries are ignored, and an empty baseBeans gives 0.
     */
    int getRewardValue(RedPacketItem item) {
        if (config.data.totalLimit != 0 && item.excess != 0 && GameDataService.getTodayGain() >= config.data.totalLimit) {
            return item.excess;
        }
        if (item.redBeanLimit != 0 && GameDataService.getTodayGain(item.id) >= item.redBeanLimit) {
            return item.excess;
        }
        int value = 0;
        if (!TextUtils.isEmpty(item.baseBeans)) {
            String[] arr = item.baseBeans.split(",");
            if (arr.length == 1) {
                value = Utils.getIntValue(arr[0]);
            } else if (arr.length > 1) {
                int v0 = Utils.getIntValue(arr[0]);
                int v1 = Utils.getIntValue(arr[1]);
                if (v0 >= v1) {
                    value = v0;
                } else {
                    value = v0 + new Random().nextInt(v1 - v0);
                }
            }
        }
        return value;
    }

    /**
     * Returns the first item with a matching id. It reads config.data.baseTvConfig without null
     * checks, so callers check isConfigDataReady first.
     */
    public RedPacketItem getRedPacketItemById(int sourceId) {
        for (RedPacketItem item : config.data.baseTvConfig) {
            if (item.id == sourceId) {
                return item;
            }
        }
        return null;
    }

    public void onGameCreate() {
        // Keys are collected first and removed afterwards, since removing while iterating entrySet
        // would throw ConcurrentModificationException.
        Set<String> airFloatConfigIds = new HashSet<>();
        for (Map.Entry<String, RedPacketRewardConfig> entry : rewardConfigMap.entrySet()) {
            if (entry.getValue().sourceId == 1) {
                airFloatConfigIds.add(entry.getKey());
            }
        }
        for (String configId : airFloatConfigIds) {
            rewardConfigMap.remove(configId);
        }
        rewardDoingIds.clear();
    }

    /**
     * A result of -1 from randomArrayIndex means no type. Source 1 also needs the float switch on
     * and a redPackets value of exactly "totalLimit,videoLimit"; if that value is missing or
     * malformed, the result is -1.
     */
    private int getRewardType(RedPacketItem item) {
        int type = Utils.randomArrayIndex(item.types);
        if (type == -1) {
            return -1;
        }
        if (item.id == 1) { // 对应漂浮红包
            if (!ServiceManager.getService(InitConfigService.class).isFloatOpen()) {
                return -1;
            }
            int total = 0;
            int videoRewardCount = 0;
            for (Map.Entry<String, RedPacketRewardConfig> entry : rewardConfigMap.entrySet()) {
                if (entry.getValue().sourceId == 1) {
                    if (entry.getValue().type == 1) {
                        videoRewardCount++;
                    }
                    total++;
                }
            }
            if (!TextUtils.isEmpty(item.redPackets)) {
                String[] arr = item.redPackets.split(",");
                if (arr.length == 2) {
                    int totalLimit = Utils.getIntValue(arr[0]);
                    int videoRewardLimit = Utils.getIntValue(arr[1]);
                    // With "5,2", three registered source-1 offers and two of them type 1, a drawn
                    // type 1 becomes 2. With five registered offers, the result is -1.
                    if (total < totalLimit) {
                        if (videoRewardCount >= videoRewardLimit) { // 视频红包达到上限，转为类型2
                            if (type == 1) {
                                type = 2;
                            }
                            return type;
                        } else {
                            return type;
                        }
                    }
                }
            }
            type = -1;
        }
        return type;
    }

    /**
     * Notifies DeepService, then posts the gate number with "starts" fixed at 0; all three
     * response callbacks are empty, so the outcome is ignored.
     */
    public void reportLevel(int gate) {
        ServiceManager.getService(DeepService.class).onKeyLevel(gate);
        Map<String, Object> data = new HashMap<>();
        data.put("gateNumber", gate);
        data.put("starts", 0);
        postRequest("gate/num", data, new RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String action, BaseRespBean data, String msg) {
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
            }

            @Override
            public void onPostRequestServerError(String action, String error, String msg) {
            }
        });
    }

    public RedPacketRewardConfig getRedPacketRewardConfig(int sourceId, int isDouble) {
        if (!isConfigDataReady()) {
            return null;
        }
        // Sources 2 and 3 go through a frequency gate; all other sources build an offer directly.
        if (sourceId == 2 || sourceId == 3) {
            return getRandomRewardConfig(sourceId);
        } else {
            return getRewardConfig(sourceId);
        }
    }

    private RedPacketRewardConfig getRandomRewardConfig(int source) {
        RedPacketItem item = getRedPacketItemById(source);
        if (item == null) {
            return null;
        }
        // Scene 1 grants every Nth call, with the count stored in GameDataService. With
        // sceneParmas 3, calls one and two store 1 and 2, and the third resets the count to 0 and
        // builds an offer. The count stays reset even if getRewardConfig then returns null.
        if (item.scene == 1) {
            int count = GameDataService.getRandomCount(source) + 1;
            if (count >= item.sceneParmas) {
                GameDataService.setRandomCount(source, 0);
                return getRewardConfig(source);
            } else {
                GameDataService.setRandomCount(source, count);
            }
        } else if (item.scene == 2) {
            int r = new Random().nextInt(100);
            if (r < item.sceneParmas) {
                return getRewardConfig(source);
            }
        }
        return null;
    }

    /**
     * Claims a registered packet by playing a reward video. REWARD_START is reported even for a
     * repeated tap, but rewardDoingIds stops a second ad while one is pending for the same
     * configId. sendGetRewardCallback clears that mark on success or error; onAdCD clears it
     * without a callback.
     */
    public void getRedPacketReward(String configId, boolean video) {
        if (!isConfigDataReady()) {
            return;
        }
        RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            // An unknown or already consumed configId answers with code -1 and starts no ad.
            sendGetRewardCallback(-1, "未找到对应的红包配置", configId, 0);
            return;
        }
        onRewardEvent(rewardConfig, "REWARD_START", video);
        if (rewardDoingIds.contains(configId)) {
            return;
        }
        rewardDoingIds.add(configId);
        AdData adData = new AdData();
        // Both id and source carry the source id as a string.
        adData.setId("" + rewardConfig.sourceId);
        adData.setSource("" + rewardConfig.sourceId);
        adData.setType(AdVideoHelper.REWARD_VIDEO);
        adData.setRedPacket(true);
        XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdPlay() {

            }

            @Override
            public void onAdOver(String msg) {

            }

            @Override
            public void onAdOver() {
                // The offer is removed before paying, so a later claim with the same configId gets
                // the -1 not-found answer.
                rewardConfigMap.remove(rewardConfig.configId);
                int gold = ServiceManager.getService(GameDataService.class).onRedPacketReward(rewardConfig.sourceId);
                sendGetRewardCallback(0, "领取成功", rewardConfig.configId, gold);
                onRewardEvent(rewardConfig, "REWARD_OVER", true);

                // 弹窗
                int r = new Random().nextInt(100);
                // getRandomRewardPage acts as a percentage; 40 shows the popup when r is 0..39.
                if (r < ServiceManager.getService(InitConfigService.class).getRandomRewardPage()) {
                    RewardPopup.showRewardPopup(rewardConfig, gold);
                }
            }

            @Override
            public void onAdError() {
                // The offer stays registered, so the game can retry with the same configId.
                sendGetRewardCallback(-2, "视频播放失败，请重试领取", configId, 0);
            }

            @Override
            public void onAdCD() {
                rewardDoingIds.remove(configId);
            }
        });
    }

    /**
     * fullScreen 1 plays on every Nth close: with fullScreenparams 2, the first close stores 1 and
     * the second clears the count and returns true. fullScreen 2 is a percent chance; any other
     * value, or no item, returns false.
     */
    private boolean isRedPackClosePlayFullVideo(int source) {
        RedPacketItem item = getRedPacketItemById(source);
        if (item != null) {
            if (item.fullScreen == 1) { // 第几个红包关闭播放全屏视频
                int count = GameDataService.getRedPacketCloseCount(item.id) + 1;
                if (count >= item.fullScreenparams) {
                    GameDataService.clearRedPacketCloseCount(item.id);
                    return true;
                } else {
                    GameDataService.setRedPacketCloseCount(item.id, count);
                }
            } else if (item.fullScreen == 2) { // 概率
                int rand = new Random().nextInt(100);
                if (item.fullScreenparams > rand) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onRedPacketClosed(String configId) {
        if (!isConfigDataReady()) {
            return;
        }
        RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            return;
        }
        // Source-1 offers stay registered after a close, so they still count toward the cap in
        // getRewardType until claimed or until onGameCreate.
        if (rewardConfig.sourceId != 1) {
            rewardConfigMap.remove(configId);
        }

        if (isRedPackClosePlayFullVideo(rewardConfig.sourceId)) {
            playCloseFullVideo(rewardConfig.sourceId, null);
        }
    }

    public void onRedPacketOpen(String configId) {
        if (!isConfigDataReady()) {
            return;
        }
        RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            return;
        }
        // Only type-2 offers can trigger the interstitial, with getRandomBefore used as a percent
        // chance.
        if (rewardConfig.type == 2) {
            int rand = new Random().nextInt(100);
            if (rand < ServiceManager.getService(InitConfigService.class).getRandomBefore()) {
                showIntersitialDelay(rewardConfig.sourceId);
            }
        }
    }

    public void showIntersitialDelay(int source) {
        // Shown 500 ms later on the main thread; every ad callback is empty, so the result is
        // ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdData adData = new AdData();
                adData.setId("" + source);
                adData.setSource("" + source);
                adData.setType(AdVideoHelper.INTERSTITIAL);
                XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
                    @Override
                    public void onAdPlay() {

                    }

                    @Override
                    public void onAdOver(String msg) {

                    }

                    @Override
                    public void onAdOver() {

                    }

                    @Override
                    public void onAdError() {

                    }

                    @Override
                    public void onAdCD() {

                    }
                });
            }
        }, 500);
    }

    /**
     * Forwards play, over and error to the optional callback. On play it also reports a "FullAD"
     * event with the source, and any JSON error is swallowed.
     */
    private void playCloseFullVideo(int source, XSAdSdk.VideoRewardCallback callback) {
        AdData adData = new AdData();
        adData.setId("" + source);
        adData.setSource("" + source);
        adData.setType(AdVideoHelper.FULL_VIDEO);

        XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdPlay() {
                if (callback != null) {
                    callback.onAdPlay();
                }
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("source", "" + source);
                    UnityNative.OnEventString("FullAD", obj.toString());
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdOver(String msg) {

            }

            @Override
            public void onAdOver() {
                if (callback != null) {
                    callback.onAdOver();
                }
            }

            @Override
            public void onAdError() {
                if (callback != null) {
                    callback.onAdError();
                }
            }

            @Override
            public void onAdCD() {

            }
        });
    }

    /**
     * The in-flight mark is removed before anything that can throw, so a bridge or JSON failure
     * still lets the configId be claimed again. Non-zero codes are also reported as REWARD_ERROR
     * events.
     */
    private void sendGetRewardCallback(int code, String msg, String configId, int amount) {
        try {
            rewardDoingIds.remove(configId);
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("msg", msg);
            obj.put("configId", configId);
            obj.put("reward", amount);
            BridgeHelper.getBridge().XSSdkCallback("redpacket_got", obj.toString());
            if (code != 0) {
                UnityNative.OnEvent("REWARD_ERROR:" + configId + ":" + msg);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Source ids 1, 4 and 5 select which item's cd the three public getters return.
     */
    public long getAirFloatRewardCD() {
        return getCDRewardCD(1);
    }

    public long getAirDropCDTime() {
        return getCDRewardCD(4);
    }

    public long getCDRewardCD() {
        return getCDRewardCD(5);
    }

    /**
     * A missing item or a cd of 0 is reported and treated like no config. Either case returns
     * Integer.MAX_VALUE widened to long; when the config is not ready, isConfigDataReady reports
     * instead.
     */
    private long getCDRewardCD(int sourceId) {
        if (isConfigDataReady()) {
            RedPacketItem item = getRedPacketItemById(sourceId);
            if (item != null && item.cd != 0) {
                return item.cd;
            }
            UnityNative.OnEvent("GETCD_ERROR_SOURCE:" + sourceId);
        }
        return Integer.MAX_VALUE;
    }

    private boolean isConfigDataReady() {
        // Each failed check reports a config error, so repeated early calls report repeatedly.
        if (config == null || config.data == null || config.data.baseTvConfig == null) {
            reportConfigError();
            return false;
        } else {
            return true;
        }
    }

    /**
     * All values are sent as strings, with video encoded as "1" or "0"; JSON errors are swallowed.
     */
    private void onRewardEvent(RedPacketRewardConfig rewardConfig, String event, boolean video) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cfgId", "" + rewardConfig.configId);
            obj.put("source", "" + rewardConfig.sourceId);
            obj.put("video", (video ? 1 : 0) + "");
            UnityNative.OnEventString(event, obj.toString());
        } catch (Exception e) {

        }
    }
}
