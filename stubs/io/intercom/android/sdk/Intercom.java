/*
 * Stand-in for the Intercom Android SDK's client (io.intercom.android.sdk.Intercom). No served
 * version of the SDK has the calls the app makes (updateUser with a Map), so this keeps the user,
 * the user's attributes and the logged events in memory, for the one client initialize creates.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {

    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private Registration user;
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private int conversationsListOpened;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) {
            client = new Intercom(apiKey, appId);
        }
    }

    /**
     * Like the SDK, the client exists only after initialize.
     */
    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize has not been called");
        }
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        user = registration;
        attributes.clear();
        attributes.putAll(registration.getUserAttributes());
    }

    public synchronized void updateUser(Map<String, ?> userAttributes) {
        attributes.putAll(userAttributes);
    }

    public synchronized void logEvent(String eventName, Map<String, ?> metaData) {
        events.add(eventName + " " + metaData);
    }

    public synchronized void displayConversationsList() {
        conversationsListOpened++;
    }

    public synchronized void reset() {
        user = null;
        attributes.clear();
        events.clear();
    }
}
