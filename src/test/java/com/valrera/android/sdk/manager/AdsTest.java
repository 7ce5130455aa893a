/*
 * Tests the ad layer through XSAdSdk.showAd: preloads on game start, reward and full-screen
 * videos, cooldown, price bidding between slots, banners, native ads and daily eCPM figures.
 * Prices, load failures and skipped videos are set per ad unit through StandInNetwork before the
 * game starts. startGame runs the host's startup so that the managers load. show then plays one ad
 * type, and Heard records the callbacks in order.
 */
package com.valrera.android.sdk.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.msdk.StandInNetwork;
import com.unity3d.player.UnityPlayerActivity;
import com.valrera.android.SdkTest;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.TimeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AdsTest extends SdkTest {
    /**
     * These are the ad unit ids the over events report: two reward slots and one full-screen slot.
     */
    static final String REWARD1 = "900000001";
    static final String REWARD2 = "900000002";
    static final String FULL = "900000003";

    /** What a showAd callback heard, in order. */
    public static class Heard implements XSAdSdk.VideoRewardCallback {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onAdPlay() {
            events.add("play");
        }

        @Override
        public void onAdOver(String adId) {
            events.add("over:" + adId);
        }

        @Override
        public void onAdOver() {
            events.add("over");
        }

        @Override
        public void onAdError() {
            events.add("error");
        }

        @Override
        public void onAdCD() {
            events.add("cd");
        }
    }

    /** Starts the game as the host does, once the init config is in, and lets the loads answer. */
    public static ActivityController<UnityPlayerActivity> startGame() throws Exception {
        // Waits until the init config reports bidding open, then idles the main looper so the
        // loads started by the game activity deliver their results.
        waitFor("init config", () -> ServiceManager.getService(InitConfigService.class).isBiddingOpen());
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return game;
    }

    /**
     * Builds an ad request of the given type and shows it, then idles the looper so that callbacks
     * posted to the main thread are heard.
     */
    public static Heard show(String type) {
        AdData adData = new AdData();
        adData.setId("test");
        adData.setSource("test");
        adData.setType(type);
        Heard heard = new Heard();
        XSAdSdk.showAd(adData, heard);
        shadowOf(getMainLooper()).idle();
        return heard;
    }

    @Test
    public void gameStartPreloadsEverySlot() throws Exception {
        startGame();
        assertTrue(ADRewardManager.getInstance().checkAdStatus().isReady());
        assertTrue(ADRewardManager2.getInstance().checkAdStatus().isReady());
        assertTrue(ADFullManager.getInstance().checkAdStatus().isReady());
        assertNotNull(ADNativeManager.getInstance().getNativeAd(0));
        // An interstitial reports only play, with no over events.
        assertEquals(List.of("play"), show(AdVideoHelper.INTERSTITIAL).events);
    }

    @Test
    public void splashReadyBeforeGameStartLoadsTheRewardVideo() {
        // onSplashReady runs before any game activity and still loads the first reward slot.
        AdVideoHelper.getInstance().onSplashReady(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(getMainLooper()).idle();
        assertTrue(ADRewardManager.getInstance().checkAdStatus().isReady());
    }

    @Test
    public void rewardVideoPlaysAndReportsTheAdUnit() throws Exception {
        startGame();
        // A full play reports play, then the ad unit that played, then the plain over.
        assertEquals(List.of("play", "over:" + REWARD1, "over"), show(AdVideoHelper.REWARD_VIDEO).events);
    }

    @Test
    public void skippedRewardVideoEarnsNothing() throws Exception {
        startGame();
        StandInNetwork.skipNextVideo(REWARD1);
        assertEquals(List.of("play", "error"), show(AdVideoHelper.REWARD_VIDEO).events);
        // A skipped video leaves the reward cooldown at 0.
        assertEquals(0, XSAdSdk.getRewardCD());
        StandInNetwork.skipNextVideo(FULL);
        assertEquals(List.of("play", "error"), show(AdVideoHelper.FULL_VIDEO).events);
    }

    @Test
    public void rewardVideoWithinTheCooldownGetsCd() throws Exception {
        startGame();
        show(AdVideoHelper.REWARD_VIDEO);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Ten seconds after a play, the next request hears cd with 20 s left, so the cooldown is
        // 30 s; after another 20 s the video plays.
        assertEquals(List.of("cd"), show(AdVideoHelper.REWARD_VIDEO).events);
        assertEquals(20, XSAdSdk.getRewardCD());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        assertEquals("play", show(AdVideoHelper.REWARD_VIDEO).events.get(0));
    }

    @Test
    public void biddingPlaysTheHighestPricedSlot() throws Exception {
        StandInNetwork.setPrice(REWARD1, 300);
        StandInNetwork.setPrice(REWARD2, 500);
        StandInNetwork.setPrice(FULL, 400);
        startGame();
        // REWARD2 at 500 beats FULL at 400 and REWARD1 at 300.
        assertEquals("over:" + REWARD2, show(AdVideoHelper.REWARD_VIDEO).events.get(1));
    }

    @Test
    public void biddingTiesGoToTheFirstRewardSlotThenTheSecond() throws Exception {
        StandInNetwork.setPrice(REWARD1, 500);
        StandInNetwork.setPrice(REWARD2, 500);
        StandInNetwork.setPrice(FULL, 500);
        startGame();
        AdVideoHelper helper = AdVideoHelper.getInstance();
        AdData reward = rewardData();
        // On equal prices the first reward slot wins.
        assertEquals("Reward1", helper.getAdVideoService(reward).getVideoType());
        XSAdSdk.showAd(reward, new Heard());
        // The first slot's next ad is still loading: the second ties with the full-screen one.
        assertEquals("Reward2", helper.getAdVideoService(reward).getVideoType());
    }

    @Test
    public void fullVideoPlaysThrough() throws Exception {
        startGame();
        assertEquals(List.of("play", "over:" + FULL, "over"), show(AdVideoHelper.FULL_VIDEO).events);
    }

    @Test
    public void failedLoadReportsTheError() throws Exception {
        // One failure is queued for the load at game start and another for the next load of that
        // unit, so the show hears error without a play.
        StandInNetwork.failNextLoad(FULL, 40001);
        startGame();
        StandInNetwork.failNextLoad(FULL, 40002);
        assertEquals(List.of("error"), show(AdVideoHelper.FULL_VIDEO).events);
    }

    @Test
    public void showWhileLoadingErrsThenPlaysOnceCached() throws Exception {
        startGame();
        XSAdSdk.showAd(fullData(), new Heard());
        // That play started the next load, which has not answered: within 10 s no second load
        // starts, the caller hears an error, and the ad plays once it is cached.
        Heard heard = new Heard();
        XSAdSdk.showAd(fullData(), heard);
        // The error arrives at once, before the looper runs.
        assertEquals(List.of("error"), heard.events);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("error", "play", "over:" + FULL, "over"), heard.events);
    }

    private static AdData fullData() {
        AdData adData = new AdData();
        adData.setType(AdVideoHelper.FULL_VIDEO);
        return adData;
    }

    @Test
    public void noGameActivityMeansError() {
        // Without startGame there is no game activity for the ad to play in.
        assertEquals(List.of("error"), show(AdVideoHelper.REWARD_VIDEO).events);
    }

    @Test
    public void eachPlayFeedsTheDailyEcpmStatistics() throws Exception {
        // Prices 250 and 350 average 300, and the helper reports 3.0, so its figure is the price
        // divided by 100.
        StandInNetwork.setPrice(REWARD1, 250);
        startGame();
        AdVideoHelper helper = AdVideoHelper.getInstance();
        XSAdSdk.showAd(rewardData(), new Heard());
        StandInNetwork.setPrice(REWARD1, 350);
        // Thirty seconds clears the reward cooldown, so the second show plays.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        show(AdVideoHelper.REWARD_VIDEO);
        assertEquals(2, helper.getDailyECPMCount());
        assertEquals(3.0f, helper.getDailyECPMAVG(), 0.001f);
        assertTrue(logged("XSEvent", "key_cpm {\"count\":2,\"avg\":3}"));

        // The server's clock passes midnight.
        Field offset = TimeService.class.getDeclaredField("offset");
        offset.setAccessible(true);
        TimeService time = ServiceManager.getService(TimeService.class);
        // Shifting the server-time offset by a day moves the helper into a new day, so the count
        // starts over at 0.
        offset.setLong(time, offset.getLong(time) + Duration.ofDays(1).toMillis());
        assertEquals(0, helper.getDailyECPMCount());
        helper.onVideoPlay("400");
        assertEquals(1, helper.getDailyECPMCount());
        // clearDailyVideo empties the day's figures directly.
        helper.clearDailyVideo();
        assertEquals(0, helper.getDailyECPMCount());
    }

    private static AdData rewardData() {
        AdData adData = new AdData();
        adData.setType(AdVideoHelper.REWARD_VIDEO);
        return adData;
    }

    @Test
    public void bannerShowsInTheContainerAndComesBackAfterAClose() throws Exception {
        startGame();
        android.view.ViewGroup adContainer = XSAdSdk.adContainer.get();
        assertEquals(0, adContainer.getChildCount());
        // The banner appears after a 10 s delay, not at game start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, adContainer.getChildCount());
        assertTrue(logged("XSEvent", "banner_show"));

        // Clicking the banner's view closes it, and it returns after another 10 s.
        adContainer.getChildAt(0).performClick();
        assertEquals(0, adContainer.getChildCount());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, adContainer.getChildCount());
    }

    @Test
    public void nativeAdRendersAndItsImpressionLoadsTheNext() throws Exception {
        UnityPlayerActivity game = startGame().get();
        // Slot 7's native ad is rendered into a frame added to the game's content view.
        ADNativeManager.XSAdNative ad = ADNativeManager.getInstance().getNativeAd(7);
        FrameLayout frame = new FrameLayout(game);
        game.addContentView(frame, new FrameLayout.LayoutParams(-1, -1));
        ad.renderAdView(frame);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
        assertTrue(logged("XSEvent", "native_show {\"source\":7"));
        // After the impression, slot 7 still offers an ad, so taking one does not leave the slot
        // empty.
        assertNotNull(ADNativeManager.getInstance().getNativeAd(7));
    }
}
