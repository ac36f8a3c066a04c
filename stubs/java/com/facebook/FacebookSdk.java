package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK entry point (only the members the SDK calls). Compiled with the
 * project, not packaged.
 */
public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
