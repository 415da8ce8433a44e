// Stand-in for the Places SDK's Places entry point, written for this app (not the library itself).
// Nothing is looked up on a network; it only records that the app initialised it.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static volatile boolean sInitialized;
    private static volatile String sApiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("context and API key are required");
        }
        sApiKey = apiKey;
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void deinitialize() {
        sInitialized = false;
        sApiKey = null;
    }
}
