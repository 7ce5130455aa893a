/*
 * Entry point of the SDK. init stores the application as the shared context, hooks the ad
 * lifecycle and starts the init and red-packet config loads. getGameMainCls finds the launcher
 * activity that the banner logic compares against.
 */
package com.valrera.android.xsbusi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketService;

/**
 * The SDK's start: the application calls init from its onCreate.
 */
public class XSBusi {
    public static Context context;
    private static String gameMainCls;

    public static void init(Application application) {
        // Must come first: DataCenter, XSHttp and WxHandler all read this context.
        context = application;
        XSAdSdk.init(application);
        ServiceManager.getService(InitConfigService.class).updateConfig();
        ServiceManager.getService(RedPacketService.class).updateConfig();
    }

    /**
     * The game's main activity: the manifest's launcher, looked up once.
     */
    public static String getGameMainCls() {
        if (gameMainCls == null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            gameMainCls = intent == null ? "" : intent.getComponent().getClassName();
        }
        return gameMainCls;
    }
}
