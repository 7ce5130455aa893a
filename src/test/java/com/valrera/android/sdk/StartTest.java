/*
 * Checks that the application starts the SDK at launch and that the game's bridge appears once the
 * game activity runs.
 */
package com.valrera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayerActivity;
import com.valrera.android.SdkTest;
import com.valrera.android.sdk.manager.AdsTest;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.RedPacketService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends SdkTest {

    @Test
    public void theAppStartsTheSdkAndTheGameHandsInItsBridge() throws Exception {
        // The manifest's application class records itself in a static field when it is created.
        assertSame(RuntimeEnvironment.getApplication(), ValreRaApplication.mApplication);
        assertEquals(UnityPlayerActivity.class.getName(), XSBusi.getGameMainCls());
        RedPacketService redPackets = ServiceManager.getService(RedPacketService.class);
        // 300 comes from the init settings, so this waits for the first config request to answer.
        waitFor("the red-packet config", () -> redPackets.getCDRewardCD() == 300);
        AdsTest.startGame();
        assertNotNull(BridgeHelper.getBridge());
    }
}
