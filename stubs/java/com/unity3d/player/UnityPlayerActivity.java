/* Stand-in for the game engine's main activity (the host): it does only the host's part. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.BridgeHelper;

/**
 * An empty full-screen content view; it hands the SDK the game's bridge, which writes each callback
 * to the log, and tells the SDK that the game has started.
 */
public class UnityPlayerActivity extends Activity {
    public static final String TAG = "GameBridge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity shows its player view here; this empty view runs no game.
        setContentView(new FrameLayout(this));
        BridgeHelper.setBridge(new BridgeHelper.XSBridge() {
            @Override
            public void XSSdkCallback(String event, String json) {
                Log.i(TAG, event + " " + json);
            }
        });
        AdVideoHelper.getInstance().onGameStart(this);
    }
}
