/*
 * Shows a daily bonus screen where the user watches reward videos to raise progress toward cash
 * withdrawals, and withdraws amounts whose progress is complete. Each refresh posts to
 * daily/dividend and hands the returned DailyBonusConfig to updateConfigUI, which stores it in
 * bonusConfig, sets the counters, progress bar and floating label, and rebuilds one row per
 * balance config. Watching a video runs through showAd, the ad SDK callback, reportWatchTv posting
 * to daily/watch, and then a fresh sync. A withdrawal needs a WeChat binding, a non-empty device
 * blackbox from FMAgent, a matching row and a plan of at least 1 before it posts to withdraw, and
 * accepted results trigger another sync.
 */
package com.valrera.android.sdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tongdun.android.shell.FMAgent;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.bean.BonusConfig;
import com.valrera.android.sdk.bean.DailyBonusConfig;
import com.valrera.android.sdk.bean.DailyBonusConfigBean;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.WithdrawBean;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens for clicks on the four header controls; each bonus row's withdraw button gets its own
 * listener in refreshBonusConfigs.
 */
public class DailyBonusActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Used as both the id and the source of every rewarded video request made from this screen.
     */
    public static final String BONUS_AD_SOURCE ="dailybouns";

    private TextView tvDailyBonusAmount;
    private TextView tvDailyBonusTips;
    private TextView tvRemainText;
    private TextView tvDailyProgress;
    private ProgressBar pbDailyProgress;
    private View vPlayVideo;
    private View vDailyWithdraw;
    private View vDailyList;
    private View tourView;
    private LinearLayout bonusConfigSpan;

    /**
     * Null until the first sync that returns data. showAd and the tip dialog check for null, and
     * the ultimate withdraw button stays disabled until updateConfigUI enables it.
     */
    private DailyBonusConfig bonusConfig;
    /**
     * Created at most once per screen instance, so repeated syncs never stack animations;
     * cancelled in onDestroy.
     */
    private ObjectAnimator tourAnimator;
    /**
     * Integer.MIN_VALUE marks that the label's original left margin has not been captured yet.
     */
    private int floatMargin =Integer.MIN_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Starts the device fingerprint agent that withdraw later queries for a blackbox; while
        // that query returns empty, withdraw stops with a retry toast.
        FMAgent.init(XSBusi.context, FMAgent.ENV_PRODUCTION);
        UnityNative.OnEvent("Daily_Bonus_OnCreate");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_layout_dailybonus;
    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.tip).setOnClickListener(this);
        vPlayVideo = findViewById(R.id.startVideoPlay);
        vPlayVideo.setOnClickListener(this);
        tvRemainText =findViewById(R.id.tvRemainCount);
        bonusConfigSpan = findViewById(R.id.bonusConfigSpan);
        tvDailyBonusAmount = findViewById(R.id.dailyBonusAmount);
        tvDailyBonusAmount.getPaint().setFakeBoldText(true);
        tvDailyBonusTips = findViewById(R.id.dailyBonusTips);
        tvDailyBonusTips.getPaint().setFakeBoldText(true);
        ((TextView)findViewById(R.id.noAdTip)).getPaint().setFakeBoldText(true);
        vDailyWithdraw = findViewById(R.id.dailyBonusWithdraw);
        vDailyWithdraw.setOnClickListener(this);

        tvDailyProgress =findViewById(R.id.conditionTip);
        tvDailyProgress.getPaint().setFakeBoldText(true);
        pbDailyProgress = findViewById(R.id.bonusProgress);

        vDailyList =findViewById(R.id.bonusList);
        vDailyList.setOnClickListener(this);
        tourView =findViewById(R.id.tour);

        // Both buttons start disabled. Only updateConfigUI enables them, once a config arrives
        // with views remaining or with the level limit reached.
        vPlayVideo.setEnabled(false);
        vDailyWithdraw.setEnabled(false);
    }

    @Override
    protected void initData() {
        // The views stay in their disabled initial state until the sync response arrives.
        syncUserData();
    }

    /**
     * A null config returns early, so a response without data leaves bonusConfig and the views as
     * they were.
     */
    private void updateConfigUI(DailyBonusConfig config){
        if(config ==null){
            return;
        }
        bonusConfig = config;
        tvRemainText.setText(bonusConfig.times+"/"+bonusConfig.baseTimes);
        // Zero or negative remaining views disable the play button, and showAd repeats the same
        // check.
        if(bonusConfig.times<=0){//次数
            vPlayVideo.setEnabled(false);
        }else{
            vPlayVideo.setEnabled(true);
        }
        tvDailyBonusAmount.setText(bonusConfig.ultimateAmount+"元");
        tvDailyBonusTips.setText(""+bonusConfig.ultimateInfo);

        // The ultimate withdraw button is enabled once the passed levels reach the limit, for
        // example 10 of 10; withdraw checks this condition again.
        if(bonusConfig.userLimit>=bonusConfig.ultimateLimit){//进度
            vDailyWithdraw.setEnabled(true);
        }else{
            vDailyWithdraw.setEnabled(false);
        }
        tvDailyProgress.setText("已通过"+bonusConfig.userLimit+"关");
        // A limit of zero or less skips placing the bar and label, which also avoids dividing by
        // zero below.
        if(bonusConfig.ultimateLimit>0){
            pbDailyProgress.setMax(bonusConfig.ultimateLimit);
            pbDailyProgress.setProgress(bonusConfig.userLimit);
            RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) tvDailyProgress.getLayoutParams();
            // The first call keeps the layout's own left margin as the base, so later refreshes
            // add the offset to that base and not to a margin already shifted.
            if(floatMargin ==Integer.MIN_VALUE){
                floatMargin =layoutParams.leftMargin;
            }
            // Before the bar is laid out getWidth returns 0, so trackWidth is negative and the
            // label lands slightly left of its base margin.
            float trackWidth = pbDailyProgress.getWidth()-Utils.dip2px(this,4);
            // Pixel offset of the label along the bar, scaled by userLimit/ultimateLimit. Example:
            // bar 400px wide with 4dp at 2x density gives 392; userLimit 5 of 10 gives labelOffset
            // 196. Values above ultimateLimit push the label past the bar's end.
            int labelOffset = (int)(trackWidth*bonusConfig.userLimit/bonusConfig.ultimateLimit);
            layoutParams.leftMargin =floatMargin +labelOffset;
            tvDailyProgress.setLayoutParams(layoutParams);
        }
        // Runs on every refresh; setTourShow itself refuses to start a second animator.
        setTourShow();
        refreshBonusConfigs();
    }
    private void setTourShow(){
        // The guide arrow bounces 5dp up and down until setTourState sets the flag in this shared
        // prefs file, or the screen is destroyed. Later syncs keep the one animator running.
        SharedPreferences preferences = getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        boolean isShow = preferences.getBoolean("Bonus_Tour_Show",false);
        if(!isShow&&tourAnimator ==null){
            tourView.setVisibility(View.VISIBLE);
            float offset = Utils.dip2px(this,5);
            tourAnimator = ObjectAnimator.ofFloat(tourView,"translationY",0f,offset,0f);
            tourAnimator.setDuration(500);
            tourAnimator.setRepeatCount(ValueAnimator.INFINITE);
            tourAnimator.setRepeatMode(ValueAnimator.REVERSE);
            tourAnimator.start();
        }
    }
    @Override
    protected void onDestroy() {
        if(tourAnimator !=null){
            tourAnimator.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs when the user starts a video. commit writes the flag synchronously, so setTourShow no
     * longer shows the arrow on later refreshes or visits.
     */
    private void setTourState(){
        tourView.setVisibility(View.GONE);
        SharedPreferences preferences = getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("Bonus_Tour_Show",true).commit();
    }

    private void refreshBonusConfigs(){
        // Clearing first means each sync replaces every row instead of appending to the old ones.
        bonusConfigSpan.removeAllViews();
        if(bonusConfig.balanceConfigs!=null&&!bonusConfig.balanceConfigs.isEmpty()){
            for(int i=0;i<bonusConfig.balanceConfigs.size();i++){
                // This local shadows the field, so the screen-wide config is reached through
                // this.bonusConfig or DailyBonusActivity.this.bonusConfig.
                final BonusConfig bonusConfig = this.bonusConfig.balanceConfigs.get(i);
                // plan is a fraction where 1 means complete, turned into a percent here. For
                // example "0.12345" gives 12.345.
                final float progress = Utils.getFloatValue(bonusConfig.plan)*100;
                View itemView =LayoutInflater.from(this).inflate(R.layout.item_bonus_layout,null);
                TextView tvAmount =itemView.findViewById(R.id.amount);
                ProgressBar pbAmountProgress =itemView.findViewById(R.id.amountProgress);
                TextView tvAmountProgressText =itemView.findViewById(R.id.amountProgressText);
                View vWithdraw =itemView.findViewById(R.id.withdraw);
                tvAmount.setText(bonusConfig.amount+"元");
                tvAmount.getPaint().setFakeBoldText(true);
                // A max of 100000 keeps three decimals of the percent: 12.345 becomes progress
                // 12345. The label below shows 12345/1000 formatted by the default locale's
                // NumberFormat, followed by a percent sign.
                pbAmountProgress.setMax(100000);
                pbAmountProgress.setProgress(Math.round(progress*1000));
                tvAmountProgressText.setText(""+bonusConfig.info);
                tvAmountProgressText.getPaint().setFakeBoldText(true);
                TextView tvAmountProgressValue = itemView.findViewById(R.id.amountProgressValue);
                tvAmountProgressValue.setText(NumberFormat.getInstance().format(Math.round(progress*1000)/1000f)+"%");

                vWithdraw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // progress is fixed when the row is built, but times is read from the
                        // field at click time, so the hint matches the latest sync.
                        if(!Utils.isFastClick()) {
                            if (progress < 100) {
                                if(DailyBonusActivity.this.bonusConfig.times>0) {
                                    showToast("观看视频广告，可加速提现进度");
                                }else{
                                    showToast("今日已完成20次观看，明日再来吧！");
                                }
                            } else {
                                // withdraw looks the amount up again and re-checks its plan, so
                                // the value captured here is not trusted on its own.
                                withdraw(bonusConfig.amount);
                            }
                        }
                    }
                });
                // At 100 percent or more the button uses the active selector. Below that it shows
                // the unable image but stays clickable, so the hint toasts can appear.
                if(progress>=100){
                    vWithdraw.setBackgroundResource(R.drawable.bonus_btn2_selector);
                }else {
                    vWithdraw.setBackgroundResource(R.mipmap.ic_bonus_withdraw_unable);
                }
                // Rows are 62dp tall. Every row after the first gets a 5dp top gap and the last
                // row a 10dp bottom gap, so a single row gets only the bottom gap.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(this,62));
                if(i>0){
                    params.topMargin = Utils.dip2px(this,5);
                }
                if(i==this.bonusConfig.balanceConfigs.size()-1){
                    params.bottomMargin =Utils.dip2px(this,10);
                }
                bonusConfigSpan.addView(itemView,params);
            }
        }
    }

    /**
     * 同步信息
     */
    private void syncUserData(){
        // Every call shows the loading view, and the success and failure paths both hide it.
        showLoading();
        String url ="daily/dividend";
        // The sync request is sent with an empty body.
        Map<String,Object> jsonObject = new HashMap<>();

        postRequest(url,jsonObject,new RequestHandler<DailyBonusConfigBean>(){
            @Override
            public void onPostRequestSuccess(String url, final DailyBonusConfigBean respData, String msg) {
                hideLoading();
                // The view update is posted to the UI thread and skipped once the screen is
                // finishing, because it touches views.
                DailyBonusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()) {
                            // respData.data may be null, in which case updateConfigUI returns
                            // without changes.
                            updateConfigUI(respData.data);
                        }
                    }
                });
            }

            @Override
            public void onPostRequestFail(String url, int code, String msg) {
                onSyncUserDataError(""+msg);
            }

            @Override
            public void onPostRequestServerError(String url, String code, String msg) {
                onSyncUserDataError(""+msg);
            }
        });
    }
    private void onSyncUserDataError(String msg){
        hideLoading();
        showToast(""+msg);
    }

    /**
     * Server error codes that onPostRequestServerError treats as success, so the screen still
     * resyncs after them.
     */
    private static final String RESPCODE_HASDRAW = "100008";
    private static final String RESPCODE_WAIT_WITHDRAW = "100025";//待提现
    /**
     * Appended to the ERROR_BONUS_WITHDRAW_ tag that XSSDKDebug reports when a withdraw is refused
     * before the request is sent.
     */
    private static final int CODE_BLACKBOX_ERROR = 1001;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    /**
     * 提现
     * @param amount 额度
     */
    public void withdraw(final String amount){
        if(!UnityNative.hasRegister()){
            showToast("请先绑定微信");
            // After a successful bind the same amount is retried from the start; a bind error only
            // shows its message.
            WxHandler.getInstance().wxLogin(new WxHandler.WXLoginResultCallback() {
                @Override
                public void onWxBindSuccess() {
                    withdraw(amount);
                }

                @Override
                public void onWxBindError(String msg) {
                    showToast(""+msg);
                }
            });
            return;
        }
        // A new blackbox is requested for each attempt and sent in the request body.
        String deviceBlackBox = FMAgent.onEvent(XSBusi.context);
        if(TextUtils.isEmpty(deviceBlackBox)){
            showToast("正在检测支付环境，请稍后重试。");
            XSSDKDebug.onError("ERROR_BONUS_WITHDRAW_"+CODE_BLACKBOX_ERROR);
            return;
        }
        BonusConfig bconfig = null;
        if(bonusConfig.balanceConfigs!=null) {
            // The loop has no break, so when several rows share an amount the last match wins.
            for (BonusConfig bonusConfig : bonusConfig.balanceConfigs) {
                if(amount.equals(bonusConfig.amount)){
                    bconfig = bonusConfig;
                }
            }
        }
        // The ultimate bonus has no row: it is complete once the passed level count reaches its
        // limit.
        if(bconfig==null&&amount.equals(bonusConfig.ultimateAmount)&&bonusConfig.userLimit>=bonusConfig.ultimateLimit){
            // The synthetic row gets plan "1" so that it passes the progress check below.
            bconfig =new BonusConfig();
            bconfig.amount =amount;
            bconfig.plan ="1";
        }
        if(bconfig==null){
            showToast("提现额度未开启");
            XSSDKDebug.onError("ERROR_BONUS_WITHDRAW_"+CODE_ITEM_ERROR);
            return;
        }
        // A plan that parses below 1, for example 0.8, is refused here even though the row's
        // button could be tapped.
        float progress = Utils.getFloatValue(bconfig.plan);
        if(progress<1){
            showToast("提现额度进度未达成，观看视频可提升进度。");
            XSSDKDebug.onError("ERROR_BONUS_WITHDRAW_"+CODE_ITEM_NOTENOUGH_ERROR);
            return;
        }
        try {
            Map<String,Object> jsonObject = new HashMap<>();
            jsonObject.put("blackBox", deviceBlackBox);
            jsonObject.put("types", 11);
            jsonObject.put("n", 1);
            jsonObject.put("amount", amount);
            postRequest("withdraw", jsonObject, new RequestHandler<WithdrawBean>() {
                @Override
                public void onPostRequestSuccess(String url, WithdrawBean respData, String msg) {
                    // Success shows the server's message, resyncs through onWithdrawResult and
                    // records the withdraw event with the amount.
                    onWithdrawResult(""+respData.msg,true);
                    onWithdrawSuccessEvent(amount);
                }

                @Override
                public void onPostRequestFail(String url, int code, String msg) {
                    onWithdrawResult(""+msg,false);
                }

                @Override
                public void onPostRequestServerError(String url, String code, String msg) {
                    // These two codes count as success and resync the screen, but unlike the
                    // success path they record no analytics event.
                    if(RESPCODE_HASDRAW.equals(code)||RESPCODE_WAIT_WITHDRAW.equals(code)){
                        onWithdrawResult(""+msg,true);
                    }else {
                        onWithdrawResult(""+msg,false);
                    }
                }
            });
        } catch (Exception e) {
            onWithdrawResult("提现异常", false);
        }
    }

    /**
     * Hides loading for every outcome. A resync happens only on success and only while the screen
     * is not finishing.
     */
    private void onWithdrawResult(String msg ,boolean success){
        hideLoading();
        showToast(msg);
        if(success && !isFinishing()){
            syncUserData();
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped for all four header controls.
        if(Utils.isFastClick()){
            return;
        }
        if(v.getId()== R.id.tip){
            showBonusTip();
        }else if(v.getId()== R.id.startVideoPlay){
            showAd();
        }else if(v.getId()== R.id.bonusList){
            showBonusList();
        }else if(v.getId()== R.id.dailyBonusWithdraw){
            // Reachable only after updateConfigUI enabled this button, so bonusConfig is loaded by
            // then.
            withdraw(bonusConfig.ultimateAmount);
        }

    }
    private void showBonusList(){
        Intent intent =new Intent(this,BonusListActivity.class);
        startActivity(intent);
    }
    private void showAd(){
        // The click event is recorded before any check, so attempts that are blocked are counted
        // too.
        onPlayVideoClickEvent();
        // Without a config the tap starts a new sync instead of playing a video.
        if(bonusConfig ==null){
            syncUserData();
            showToast("数据加载中，请稍后重试。");
            return;
        }
        if(bonusConfig.times<=0){
            showToast("今日观看次数已用完，请明天继续。");
            return;
        }
        // Starting a video hides the guide arrow for good.
        setTourState();
        AdData adData = new AdData();
        adData.setId(BONUS_AD_SOURCE);
        adData.setSource(BONUS_AD_SOURCE);
        adData.setType(AdVideoHelper.REWARD_VIDEO);
        XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdOver(String adid) {
                // Only this overload, which gets an ad id, reports the watch; the no-argument
                // overload below does nothing.
                reportWatchTv(adid);
            }

            @Override
            public void onAdError() {
                showToast("视频正在加载中，请稍后点击重试。");
            }

            @Override
            public void onAdCD() {
                showToast("视频冷却中，冷却倒计时："+XSAdSdk.getRewardCD());
            }

            @Override
            public void onAdPlay() {

            }

            @Override
            public void onAdOver() {

            }
        });
    }
    /**
     * On success the loading view stays up through the follow-up sync, which hides it. On failure
     * it is hidden and the server message is shown.
     */
    private void reportWatchTv(String adId){
        showLoading();
        String url ="daily/watch";
        Map<String,Object> jsonObject = new HashMap<>();
        jsonObject.put("adId",adId);

        postRequest(url,jsonObject,new RequestHandler<BaseRespBean>(){
            @Override
            public void onPostRequestSuccess(String url, BaseRespBean respData, String msg) {
                syncUserData();
            }

            @Override
            public void onPostRequestFail(String url, int code, String msg) {
                onReportWatchError(""+msg);
            }

            @Override
            public void onPostRequestServerError(String url, String code, String msg) {
                onReportWatchError(""+msg);
            }
        });
    }
    private void onReportWatchError(String msg){
        hideLoading();
        showToast(msg);
    }

    private void showBonusTip(){
        BonusTipDialog dialog = new BonusTipDialog(this);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * An inner class, so it reads the activity's current bonusConfig while it is being built.
     */
    private class BonusTipDialog extends Dialog{
        public BonusTipDialog(Context context){
            super(context, R.style.CustomDialog);

            setContentView(R.layout.dialog_bonustip_layout);
            getWindow().setGravity(Gravity.TOP);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            initViews();
        }
        private void initViews(){
            TextView tvTips =findViewById(R.id.tips);
            tvTips.getPaint().setFakeBoldText(true);
            TextView tvTips2 =findViewById(R.id.tips2);
            tvTips2.getPaint().setFakeBoldText(true);
            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!Utils.isFastClick()) {
                        dismiss();
                    }
                }
            });
            // Server texts replace the layout's defaults only when the config is loaded and the
            // text is non-empty.
            if(bonusConfig!=null){
                if(!TextUtils.isEmpty(bonusConfig.tabInfos)){
                    tvTips.setText(bonusConfig.tabInfos);
                }
                if(!TextUtils.isEmpty(bonusConfig.tabTips)){
                    tvTips2.setText(bonusConfig.tabTips);
                }
            }
        }
    }

    //事件统计
    public void onPlayVideoClickEvent(){
        // Failures while building or sending the event are swallowed, so tracking never interrupts
        // the video flow.
        try {
            JSONObject stringObject = new JSONObject();
            stringObject.put("source", "daily_bonus");
            UnityNative.OnEventString("watch_video_ads", stringObject.toString());
        }catch (Exception e){

        }
    }
    /**
     * Called only from the withdraw success path; exceptions are swallowed in the same way as in
     * onPlayVideoClickEvent.
     */
    public void onWithdrawSuccessEvent(String amount){
        try {
            JSONObject stringObject = new JSONObject();
            stringObject.put("source", "daily_bonus");
            stringObject.put("amount", amount);
            UnityNative.OnEventString("bonus_withdraw", stringObject.toString());
        }catch (Exception e){

        }
    }
}
