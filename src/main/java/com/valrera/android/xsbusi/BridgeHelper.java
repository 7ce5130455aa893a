package com.valrera.android.xsbusi;

/**
 * The game's side of the SDK: the game hands its bridge in, and the SDK's callbacks go through it.
 */
public class BridgeHelper {
    public interface XSBridge {
        void XSSdkCallback(String event, String json);
    }

    private static XSBridge bridge;

    public static void setBridge(XSBridge gameBridge) {
        // Null until the game sets it.
        bridge = gameBridge;
    }

    public static XSBridge getBridge() {
        return bridge;
    }
}
