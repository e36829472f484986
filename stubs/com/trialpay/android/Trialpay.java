// Stand-in for the TrialPay SDK, which shows TrialPay's offer wall for a touchpoint. The SDK is
// not served and no offer wall can be had here: once the app is initialised, opening a touchpoint
// on the current activity shows a dialog saying that no offers are available. It never grants
// anything.
package com.trialpay.android;

import android.app.Activity;
import android.app.AlertDialog;

public class Trialpay {

    private static String appKey;
    private static String sid;
    private static Activity currentActivity;

    public static void initApp(Activity activity, String key) {
        appKey = key;
        currentActivity = activity;
    }

    public static void setSid(String userSid) {
        sid = userSid;
    }

    public static void open(String touchpoint) {
        if (appKey == null || currentActivity == null || currentActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(currentActivity)
                .setTitle(touchpoint)
                .setMessage("No offers are available.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void onResume(Activity activity) {
        currentActivity = activity;
    }

    public static void onPause() {
        currentActivity = null;
    }
}
