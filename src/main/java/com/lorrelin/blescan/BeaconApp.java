package com.lorrelin.blescan;

/**
 * Holds the one beacon scanning setup of the app, shared by every scanner.
 */
public class BeaconApp {
    public static BeaconConfig Config = new BeaconConfig();

    private static BeaconApp app;

    public static synchronized BeaconApp getApp() {
        if (app == null) {
            app = new BeaconApp();
        }
        return app;
    }
}
