package com.ralmevex.me.home.automation.pad;

/**
 * The gateway of the current session. A gateway is reached either through a P2P tunnel, named by
 * its UID, or directly at an address "host[:port]", optionally starting with "http://".
 */
public class GatewayManager {
    public static boolean IS_USE_TUNNEL;
    // The UID or address given at login.
    public static String UID = "";
    // The display name of the gateway chosen at login.
    public static String name = "";

    /**
     * An address has a dot or a port; anything else, the empty string included, is taken as a
     * P2P UID.
     */
    public static boolean isUsingTunnel(String uid) {
        String address = uid.startsWith("http://") ? uid.substring(7) : uid;
        return !address.contains(".") && !address.contains(":");
    }
}
