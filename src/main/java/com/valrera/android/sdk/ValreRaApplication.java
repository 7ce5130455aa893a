/*
 * Keeps the process's application in a static field and starts the SDK when the process starts.
 */
package com.valrera.android.sdk;

import android.app.Application;

import com.valrera.android.xsbusi.XSBusi;

public class ValreRaApplication extends Application {
    public static ValreRaApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        XSBusi.init(this);
    }
}
