package io.fabric.sdk.android;

/**
 * Stand-in for Fabric (not served by any registry). Nothing initialises Fabric here.
 */
public class Fabric {
    public static boolean isInitialized() {
        return false;
    }
}
