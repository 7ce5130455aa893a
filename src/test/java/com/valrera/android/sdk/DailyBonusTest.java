/*
 * Exercises the daily-bonus screen end to end: loading its figures from the server, watching
 * reward videos to fill the three withdrawal rows, withdrawing with and without a WeChat sign-in,
 * and its error toasts. Each test opens the activity and waits for the first sync to fill the
 * remaining-watch count. It then drives clicks and waits on the toast or the view text that the
 * next sync produces. Clicks go through click, which moves the shared clock first so they are
 * never read as quick repeats.
 */
package com.valrera.android.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valrera.android.SdkTest;
import com.valrera.android.sdk.manager.AdsTest;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.RedPacketService;
import com.valvavo.android.puzzle.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DailyBonusTest extends SdkTest {

    private DailyBonusActivity open() throws Exception {
        DailyBonusActivity screen = Robolectric.buildActivity(DailyBonusActivity.class).setup().get();
        waitFor("the first sync", () -> text(screen, R.id.tvRemainCount).length() > 0);
        return screen;
    }

    /**
     * Reads a TextView under any root; the screen overload looks under the window's decor view, so
     * it also finds views outside the content layout.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(DailyBonusActivity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(DailyBonusActivity screen, int i) {
        return ((ViewGroup) screen.findViewById(R.id.bonusConfigSpan)).getChildAt(i);
    }

    /**
     * Advancing a second first keeps each click outside the 500 ms repeat window of
     * Utils.isFastClick, whose stored time reset zeroes between tests.
     */
    private static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Watches one video from the screen, and waits for the screen to sync. */
    private static void watch(DailyBonusActivity screen) throws Exception {
        String before = text(screen, R.id.tvRemainCount);
        // Thirty seconds is the full reward-video cooldown seen in AdsTest (20 s still left 10 s
        // after a play), so a watch after the first is not refused with a cooldown.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        click(screen.findViewById(R.id.startVideoPlay));
        waitFor("the sync after a watch", () -> !before.equals(text(screen, R.id.tvRemainCount)));
    }

    @Test
    public void loadShowsTheServersFigures() throws Exception {
        DailyBonusActivity screen = open();
        // With default settings there are 20 of 20 watches left and three amount rows, the first
        // needing 2 watches; the tour shows because nothing has been watched yet.
        assertEquals("20/20", text(screen, R.id.tvRemainCount));
        assertEquals("100元", text(screen, R.id.dailyBonusAmount));
        assertEquals("通过100关可提现100元", text(screen, R.id.dailyBonusTips));
        assertEquals("已通过0关", text(screen, R.id.conditionTip));
        assertEquals(3, ((ViewGroup) screen.findViewById(R.id.bonusConfigSpan)).getChildCount());
        assertEquals("0.3元", text(row(screen, 0), R.id.amount));
        assertEquals("观看2次可提现", text(row(screen, 0), R.id.amountProgressText));
        assertEquals("0%", text(row(screen, 0), R.id.amountProgressValue));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tour).getVisibility());
        // The loading dialog must be closed once the sync lands.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadServerErrorHidesLoadingAndToasts() throws Exception {
        // Removing the dailyBonus section makes the load fail on the server's side, and the dialog
        // still has to close.
        serveChanged(settings -> settings.remove("dailyBonus"));
        Robolectric.buildActivity(DailyBonusActivity.class).setup();
        waitForToast("每日分红活动未开启");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadTransportFailureHidesLoadingAndToasts() throws Exception {
        // With no server the request fails in transport. Afterwards reset restarts the server
        // because it finds none running.
        stopServer();
        Robolectric.buildActivity(DailyBonusActivity.class).setup();
        waitForToast("网络异常，请稍后重试。");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void watchingAVideoAdvancesTheRows() throws Exception {
        AdsTest.startGame();
        // Reports level 23 and sleeps so that the report reaches the server before the screen
        // loads.
        ServiceManager.getService(RedPacketService.class).reportLevel(23);
        Thread.sleep(500);
        DailyBonusActivity screen = open();
        assertEquals("已通过23关", text(screen, R.id.conditionTip));
        View label = screen.findViewById(R.id.conditionTip);
        // Keeps the label's left margin to check that the resync does not move it.
        int margin = ((ViewGroup.MarginLayoutParams) label.getLayoutParams()).leftMargin;
        watch(screen);
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) label.getLayoutParams()).leftMargin);
        assertEquals("19/20", text(screen, R.id.tvRemainCount));
        // After one watch there are 19 of 20 left, row 0 is at 1 of 2 watches or 50%, and row 1 is
        // at 10%, so that row needs ten.
        assertEquals("50%", text(row(screen, 0), R.id.amountProgressValue));
        assertEquals("10%", text(row(screen, 1), R.id.amountProgressValue));
        assertEquals(View.GONE, screen.findViewById(R.id.tour).getVisibility());
    }

    @Test
    public void noWatchesLeftShowsNoAd() throws Exception {
        // The init config is in before the server restarts, so the restart cannot drop its request.
        AdsTest.startGame();
        serveChanged(settings -> settings.getJSONObject("dailyBonus").put("watchesPerDay", 0));
        DailyBonusActivity screen = open();
        View play = screen.findViewById(R.id.startVideoPlay);
        assertFalse(play.isEnabled());
        // performClick calls the listener even on a disabled view, so this still reaches the
        // handler that toasts the used-up count.
        click(play);
        shadowOf(getMainLooper()).idle();
        assertEquals("今日观看次数已用完，请明天继续。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tour).getVisibility());
    }

    @Test
    public void unboundWithdrawSignsInThroughWeChatThenWithdraws() throws Exception {
        AdsTest.startGame();
        DailyBonusActivity screen = open();
        watch(screen);
        watch(screen);
        // Two watches fill row 0, which needs 2.
        assertEquals("100%", text(row(screen, 0), R.id.amountProgressValue));

        click(row(screen, 0).findViewById(R.id.withdraw));
        waitForToast("请先绑定微信");
        // With no WeChat binding the withdraw starts the sign-in activity; creating it with that
        // intent delivers the answer and finishes it at once.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
        waitForToast("提现0.3元成功，请留意微信到账。");
        // hasRegister turns true after the successful sign-in.
        assertTrue(UnityNative.hasRegister());

        click(row(screen, 0).findViewById(R.id.withdraw));
        // Each row withdraws once a day, so the second click is refused.
        waitForToast("今日已提现0.3元，请明天再来。");
        // The refusal triggers a resync, and the loading dialog closing marks its end.
        waitFor("the sync after 100008", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reachingTheLevelLimitWithdrawsTheUltimateBonus() throws Exception {
        // Level 100 is the limit the tip text names, and reaching it enables the big withdraw
        // button.
        ServiceManager.getService(RedPacketService.class).reportLevel(100);
        Thread.sleep(500);
        DailyBonusActivity screen = open();
        View withdraw = screen.findViewById(R.id.dailyBonusWithdraw);
        assertTrue(withdraw.isEnabled());
        click(withdraw);
        waitForToast("请先绑定微信");
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        waitForToast("提现100元成功，请留意微信到账。");
    }

    @Test
    public void refusedSignInReportsTheError() throws Exception {
        DailyBonusActivity screen = open();
        // Makes the next sign-in answer a refusal; reset sets it back to 0.
        WXAPIFactory.nextErrCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // Called directly with no watches, because the unbound check comes before any progress
        // check.
        screen.withdraw("0.3");
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        waitForToast("微信授权失败");
        assertFalse(UnityNative.hasRegister());
    }

    @Test
    public void withdrawChecksTheAmountAndItsPlan() throws Exception {
        // Marking WeChat as bound skips the sign-in, so the amount checks are reached.
        DataCenter.putInt(UnityNative.KEY_WX_BOUND, 1);
        DailyBonusActivity screen = open();
        // 9 matches no configured amount; 1 matches one but has no progress yet.
        screen.withdraw("9");
        waitForToast("提现额度未开启");
        screen.withdraw("1");
        waitForToast("提现额度进度未达成，观看视频可提升进度。");
    }

    @Test
    public void tipShowsTheServersTextsAndCloses() throws Exception {
        DailyBonusActivity screen = open();
        // The tip dialog shows two texts taken from the server settings.
        click(screen.findViewById(R.id.tip));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("每天观看视频，三档提现进度同时提升。", text(tip.getWindow().getDecorView(), R.id.tips));
        assertEquals("进度满100%即可提现到微信，每档每天一次。", text(tip.getWindow().getDecorView(), R.id.tips2));
        click(tip.findViewById(R.id.close));
        assertFalse(tip.isShowing());
    }

    @Test
    public void bonusListOpensTheListScreen() throws Exception {
        DailyBonusActivity screen = open();
        click(screen.findViewById(R.id.bonusList));
        assertEquals(BonusListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
