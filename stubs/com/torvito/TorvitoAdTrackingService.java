// Stand-in for the ad-tracking service (com.torvito), which reports the member's install to the
// ad network that referred it. The service is not served: this one sends a GET to the tracking
// endpoint set in the "torvito.tracking.url" system property and reports the outcome to the
// listener on the main thread; with no endpoint set, tracking fails.
package com.torvito;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService {

    public interface Listener {
        void onTorvitoComplete(String message);

        void onTorvitoError(String message);
    }

    private static Listener serviceListener;

    public static void setServiceListener(Listener listener) {
        serviceListener = listener;
    }

    public static void startTracking(Context context) {
        final String endpoint = System.getProperty("torvito.tracking.url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                if (endpoint == null) {
                    error = "no tracking endpoint";
                } else {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                        int code = connection.getResponseCode();
                        connection.disconnect();
                        if (code < 200 || code > 299) {
                            error = "HTTP " + code;
                        }
                    } catch (IOException e) {
                        error = e.getMessage();
                    }
                }
                final String message = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Listener listener = serviceListener;
                        if (listener == null) {
                            return;
                        }
                        if (message == null) {
                            listener.onTorvitoComplete("tracked");
                        } else {
                            listener.onTorvitoError(message);
                        }
                    }
                });
            }
        }).start();
    }
}
