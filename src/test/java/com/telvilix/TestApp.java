package com.telvilix;

import com.telvilix.testing.AndroidKeyStoreStandIn;

/**
 * The application Robolectric runs in place of App (it picks "Test" + the class name): the JVM has no
 * AndroidKeyStore, so the device's key store stand-in is installed before App initialises.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        super.onCreate();
    }
}
