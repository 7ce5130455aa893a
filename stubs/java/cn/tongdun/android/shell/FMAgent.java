/* Stand-in for the device fingerprint SDK (not served by any registry): only what the SDK calls. */
package cn.tongdun.android.shell;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Gives the blackBox, a fingerprint of this device, once init has run; empty before.
 */
public class FMAgent {
    public static final String ENV_PRODUCTION = "product";
    private static volatile String env;

    public static void init(Context context, String environment) {
        env = environment;
    }

    public static String onEvent(Context context) {
        if (env == null) {
            return "";
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "|" + Build.FINGERPRINT + "|" + context.getPackageName() + "|" + env;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
