package com.elrilio.android.stubs;

import android.app.Application;

/**
 * STAND-IN application for runs under Robolectric (the tests and the start): the app itself
 * declares none; this one only installs the key store stand-in before the app's code runs.
 */
public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
    }
}
