package com.valrera.android.sdk.utils;

import android.util.Log;

import com.valrera.android.xsbusi.database.DataCenter;

import java.util.UUID;

/**
 * What the SDK tells the game's analytics, and what it knows of this player. The analytics service
 * those events would feed is not part of this code: they go to the log under one tag.
 */
public class UnityNative {
    public static final String EVENT_TAG = "XSEvent";
    public static final String KEY_WX_BOUND = "WX_BOUND";
    private static final String KEY_PHONE_ID = "PHONE_ID";

    public static void OnEvent(String event) {
        Log.i(EVENT_TAG, event);
    }

    public static void OnEventString(String event, String json) {
        Log.i(EVENT_TAG, event + " " + json);
    }

    /**
     * True once WeChat sign-in has bound this player.
     */
    public static boolean hasRegister() {
        // Any stored value but 1 counts as unbound. WxHandler writes 1 only after the server's
        // bind succeeds.
        return DataCenter.getInt(KEY_WX_BOUND, 0) == 1;
    }

    /**
     * This device's user id, made once and kept.
     */
    public static synchronized String getPhoneID() {
        // synchronized, so two first calls cannot make two different ids. apply updates the
        // in-memory value at once.
        String id = DataCenter.getString(KEY_PHONE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            DataCenter.putString(KEY_PHONE_ID, id);
        }
        return id;
    }
}
