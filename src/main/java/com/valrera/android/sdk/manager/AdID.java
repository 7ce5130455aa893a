package com.valrera.android.sdk.manager;

import android.content.Context;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The ad unit id of a slot (reward_video, reward2_video, full_video, inter_ad, native_ad,
 * banner_ad): the string setting "ad_id_" plus the key.
 */
public class AdID {
    public static String getAdID(String key) {
        Context context = XSBusi.context;
        // getIdentifier gives 0 for a missing name and getString then throws, so every slot needs
        // its ad_id_ string.
        return context.getString(context.getResources().getIdentifier("ad_id_" + key, "string", context.getPackageName()));
    }
}
