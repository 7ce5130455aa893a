/*
 * Writes SDK error messages to the Android error log under one tag.
 */
package com.valrera.android.xsbusi.utils;

import android.util.Log;

public class XSSDKDebug {
    public static final String TAG = "XSSDK";

    public static void onError(String error) {
        Log.e(TAG, error);
    }
}
