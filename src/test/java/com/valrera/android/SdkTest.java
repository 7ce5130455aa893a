package com.valrera.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.msdk.StandInNetwork;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valrera.android.sdk.manager.ADBannerManager;
import com.valrera.android.sdk.manager.ADFullManager;
import com.valrera.android.sdk.manager.ADInterstitialManager;
import com.valrera.android.sdk.manager.ADNativeManager;
import com.valrera.android.sdk.manager.ADRewardManager;
import com.valrera.android.sdk.manager.ADRewardManager2;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.utils.Utils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import gameserver.GameServer;

/**
 * The base of the tests: the game's server stand-in runs, the app starts as its manifest says, and
 * the SDK's singletons are cleared after each test (the host process lives on across them).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    public static final String SETTINGS = "stubs/server-settings.json";
    private static GameServer server;
    /**
     * Set when a test serves changed settings, so that reset serves the defaults again.
     */
    private static boolean changed;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is static and lives on across test classes in one process, so it starts only
        // when none is running.
        if (server == null) {
            serve(SETTINGS);
        }
    }

    /** Restarts the server stand-in with the default settings changed as given, for this test. */
    public static void serveChanged(Consumer<JSONObject> change) throws Exception {
        // Reads the defaults file afresh each time, so one test's changes never carry into
        // another.
        JSONObject settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8));
        change.accept(settings);
        // The changed settings go to a temp file, which leaves the defaults file as it was.
        Path file = Files.createTempFile("settings", ".json");
        Files.write(file, settings.toJSONString().getBytes(StandardCharsets.UTF_8));
        serve(file.toString());
        // Set only after serve returns, so a failed start leaves the flag as it was.
        changed = true;
    }

    /** Starts the server stand-in afresh with these settings. */
    public static synchronized void serve(String settingsPath) throws Exception {
        // Stops the old server first, so two never run at once.
        if (server != null) {
            server.stop();
        }
        server = GameServer.start(settingsPath);
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Clears what a run left in the SDK's singletons and the stand-ins. */
    @After
    public void reset() throws Exception {
        // A test that stopped the server leaves it null. In that case, and after changed settings,
        // the defaults must be serving before the next test.
        if (changed || server == null) {
            serve(SETTINGS);
            changed = false;
        }
        for (Class<?> c : new Class<?>[]{ADRewardManager.class, ADRewardManager2.class, ADFullManager.class,
                ADInterstitialManager.class, ADNativeManager.class, ADBannerManager.class, AdVideoHelper.class,
                XSAdSdk.class, WxHandler.class, BridgeHelper.class, Utils.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields that are not final are cleared. Instance fields and constants
                // stay as they are.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                // long fields go to 0, which for Utils.lastClickTime means no click yet. Object
                // fields go to null, which drops whatever the class held. Other primitive fields
                // keep their values.
                if (f.getType() == long.class) {
                    f.setLong(null, 0);
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        }
        // The service registry is emptied in place instead of nulled.
        Field services = ServiceManager.class.getDeclaredField("services");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        StandInNetwork.reset();
        WXAPIFactory.nextErrCode = 0;
        ShadowLog.clear();
    }

    /** Runs the main looper until the condition holds; background requests go on meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Idling runs the work posted to the main thread, so callbacks from background
            // requests land before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The pause gives background threads time to answer between checks.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** True when the log has an event under this tag that contains the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // This is a substring match, so a caller can check one field of a logged payload.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
