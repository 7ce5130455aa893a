package com.valrera.android.xsbusi.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.msdk.StandInNetwork;
import com.unity3d.player.UnityPlayerActivity;
import com.valrera.android.SdkTest;
import com.valrera.android.sdk.DailyBonusActivity;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.manager.AdsTest;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.view.RewardPopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class RedPacketTest extends SdkTest {

    /**
     * Takes the service from ServiceManager and blocks in waitFor until its config field is
     * non-null, so every assertion below sees the loaded config's numbers and not an empty
     * service.
     */
    private static RedPacketService service() throws Exception {
        RedPacketService service = ServiceManager.getService(RedPacketService.class);
        waitFor("the red-packet config", () -> service.config != null);
        return service;
    }

    private static GameDataService gameData() {
        return ServiceManager.getService(GameDataService.class);
    }

    @Test
    public void aPacketsConfigFollowsItsSource() throws Exception {
        // Source 5 pays 400 plainly or 800 through a video, and the asserted video value is the
        // value times doublevalue (400 × 2).
        RedPacketRewardConfig config = service().getRedPacketRewardConfig(5, 0);
        assertEquals(400, config.value);
        assertEquals(1, config.type);
        assertEquals(800, config.videovalue);
        assertEquals(2, config.doublevalue);
        assertTrue(config.closeable);
        // Source 4 gives type 2 packets, which carry no video value.
        RedPacketRewardConfig airDrop = service().getRedPacketRewardConfig(4, 0);
        assertEquals(2, airDrop.type);
        assertEquals(0, airDrop.videovalue);
        // A fresh instance made outside ServiceManager has loaded no config and returns null for
        // the same source.
        assertNull(new RedPacketService().getRedPacketRewardConfig(5, 0));
    }

    @Test
    public void limitsTurnTheValueIntoTheExcess() throws Exception {
        RedPacketService service = service();
        // onRedPacketReward returns the amount granted, the video value 800 here.
        assertEquals(800, gameData().onRedPacketReward(5));
        // Source 5 reached its own limit of 800; the total (1000) is not reached yet.
        assertEquals(10, service.getRedPacketRewardConfig(5, 0).value);
        // Source 4 still gives its normal 300, so each source's limit is tracked on its own.
        assertEquals(300, service.getRedPacketRewardConfig(4, 0).value);
        assertEquals(600, gameData().onRedPacketReward(4));
        assertEquals(10, service.getRedPacketRewardConfig(4, 0).value);
        // The day's gain is the sum of the two grants: 800 + 600 = 1400.
        assertEquals(1400, GameDataService.getTodayGain());
    }

    @Test
    public void sceneOneGivesEveryNthPacket() throws Exception {
        RedPacketService service = service();
        // Source 2 returns null until its third request; the random count for source 2 then goes
        // back to 0 and climbs by one on each later null.
        assertNull(service.getRedPacketRewardConfig(2, 0));
        assertNull(service.getRedPacketRewardConfig(2, 0));
        assertNotNull(service.getRedPacketRewardConfig(2, 0));
        assertEquals(0, GameDataService.getRandomCount(2));
        assertNull(service.getRedPacketRewardConfig(2, 0));
        assertEquals(1, GameDataService.getRandomCount(2));
    }

    @Test
    public void floatingPacketsAreCappedAndDowngraded() throws Exception {
        RedPacketService service = service();
        assertEquals(1, service.getRedPacketRewardConfig(1, 0).type);
        // One video packet is the cap: the next ones become type 2, and three in all is the total.
        assertEquals(2, service.getRedPacketRewardConfig(1, 0).type);
        assertEquals(2, service.getRedPacketRewardConfig(1, 0).type);
        assertNull(service.getRedPacketRewardConfig(1, 0));
    }

    @Test
    public void gameCreateDropsFloatingPacketsAndClaims() throws Exception {
        RedPacketService service = service();
        // These two packets are issued before onGameCreate, which drops the floating one but keeps
        // the air drop.
        RedPacketRewardConfig floating = service.getRedPacketRewardConfig(1, 0);
        RedPacketRewardConfig airDrop = service.getRedPacketRewardConfig(4, 0);
        service.onGameCreate();
        // After onGameCreate the source 1 cap starts over, so the first packet is a video packet
        // again.
        assertEquals(1, service.getRedPacketRewardConfig(1, 0).type);
        // Claim results are logged under the game activity's tag, so the game is started before
        // any claim.
        AdsTest.startGame();
        service.getRedPacketReward(floating.configId, true);
        // Claiming the dropped floating packet reports code -1, the same code as an unknown
        // configId.
        assertTrue(logged(UnityPlayerActivity.TAG, "\"code\":-1"));
        service.getRedPacketReward(airDrop.configId, true);
        assertTrue(logged(UnityPlayerActivity.TAG, "\"code\":0"));
    }

    @Test
    public void claimPlaysAVideoAndGrantsOneFigureEverywhere() throws Exception {
        RedPacketService service = service();
        UnityPlayerActivity game = AdsTest.startGame().get();
        // Passing true claims through a video, and the grant is the video value of 800, not the
        // plain 400.
        service.getRedPacketReward(service.getRedPacketRewardConfig(5, 0).configId, true);
        assertTrue(logged(UnityPlayerActivity.TAG, "redpacket_got {\"code\":0"));
        assertTrue(logged(UnityPlayerActivity.TAG, "\"reward\":800}"));
        assertEquals(800, gameData().getAmount());
        RewardPopup popup = popup(game);
        // The popup shows the same 800 that the log reports and that is added to the amount.
        assertEquals("红包币 + 800", ((TextView) popup.findViewById(R.id.tvReward)).getText().toString());
        assertEquals("可兑换0.08元", ((TextView) popup.findViewById(R.id.tvCrashTip)).getText().toString());
    }

    @Test
    public void claimOfAnUnknownPacketOrAFailedVideoReportsAnError() throws Exception {
        RedPacketService service = service();
        StandInNetwork.failNextLoad("900000001", 40001);
        AdsTest.startGame();
        service.getRedPacketReward("nope", true);
        assertTrue(logged(UnityPlayerActivity.TAG, "\"code\":-1"));
        service.getRedPacketReward(service.getRedPacketRewardConfig(5, 0).configId, true);
        // When the video fails, the claim reports -2 and the amount stays at 0.
        assertTrue(logged(UnityPlayerActivity.TAG, "\"code\":-2"));
        assertEquals(0, gameData().getAmount());
    }

    @Test
    public void openingATypeTwoPacketShowsTheDelayedInterstitial() throws Exception {
        RedPacketService service = service();
        AdsTest.startGame();
        service.onRedPacketOpen(service.getRedPacketRewardConfig(4, 0).configId);
        assertTrue(!logged("StandInNetwork", "interstitial shown"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(logged("StandInNetwork", "interstitial shown"));
    }

    @Test
    public void everySecondCloseOfAnAirDropPlaysTheFullVideo() throws Exception {
        RedPacketService service = service();
        AdsTest.startGame();
        service.onRedPacketClosed(service.getRedPacketRewardConfig(4, 0).configId);
        // The first close of an air drop only bumps the close count for source 4.
        assertEquals(1, GameDataService.getRedPacketCloseCount(4));
        service.onRedPacketClosed(service.getRedPacketRewardConfig(4, 0).configId);
        // The second close plays the full video, logged with source 4, and resets the count to 0.
        assertTrue(logged("XSEvent", "FullAD {\"source\":\"4\"}"));
        assertEquals(0, GameDataService.getRedPacketCloseCount(4));
    }

    @Test
    public void cooldownsComeFromTheConfig() throws Exception {
        RedPacketService service = service();
        assertEquals(60, service.getAirFloatRewardCD());
        assertEquals(120, service.getAirDropCDTime());
        assertEquals(300, service.getCDRewardCD());
        // Without a config, the timed-reward cooldown is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, new RedPacketService().getCDRewardCD());
    }

    @Test
    public void reportedLevelReachesTheDailyBonusScreen() throws Exception {
        service().reportLevel(12);
        assertTrue(logged("XSEvent", "key_level {\"gate\":12}"));
        // The sleep and the waitFor poll leave time for the reported level to reach the screen,
        // whose tip must then read level 12.
        Thread.sleep(500);
        DailyBonusActivity screen = Robolectric.buildActivity(DailyBonusActivity.class).setup().get();
        TextView level = screen.findViewById(R.id.conditionTip);
        waitFor("the level", () -> "已通过12关".equals(level.getText().toString()));
    }

    /**
     * Takes the last child of the content view, so it relies on the popup being the most recently
     * added view; any other view there fails the cast.
     */
    private static RewardPopup popup(UnityPlayerActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        return (RewardPopup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void rewardPopupHoldsANativeAdAndIsDismissed() throws Exception {
        RedPacketService service = service();
        ActivityController<UnityPlayerActivity> game = AdsTest.startGame();
        RedPacketRewardConfig config = service.getRedPacketRewardConfig(4, 0);
        RewardPopup.showRewardPopup(config, 5);
        RewardPopup popup = popup(game.get());
        ViewGroup adView = popup.findViewById(R.id.adview);
        // The ad frame holds one native ad view, and its native_show log comes from that view
        // being attached.
        assertEquals(1, adView.getChildCount());
        assertTrue(logged("XSEvent", "native_show"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(logged("StandInNetwork", "interstitial shown"));
        // A tap dismisses the popup, which leaves its parent.
        popup.performClick();
        assertNull(popup.getParent());

        RewardPopup.showRewardPopup(config, 5);
        RewardPopup second = popup(game.get());
        // A popup still open when the activity is destroyed is also taken off the screen.
        game.pause().stop().destroy();
        assertNull(second.getParent());
    }
}
