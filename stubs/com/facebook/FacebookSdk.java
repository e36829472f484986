/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-android-sdk), a
 * sign-in service that can't be reached here. As in the SDK, signing in before it is
 * initialized is an error.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
