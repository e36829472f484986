/*
 * Stand-in for the Facebook SDK's AppEventsLogger (Facebook's app-event analytics, which can't be
 * reached here): the events are written to the device log under the tag "AppEvents".
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEvents";
    private final String packageName;

    private AppEventsLogger(Context context) {
        this.packageName = context.getPackageName();
    }

    public static void activateApp(Application application) {
        newLogger(application).logEvent("fb_mobile_activate_app");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, packageName + ": " + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i(TAG, packageName + ": " + eventName + " " + valueToSum);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, packageName + ": fb_mobile_purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
