/*
 * Stand-in for the Intercom Android SDK's user registration
 * (io.intercom.android.sdk.identity.Registration): the identity and attributes of a user, built
 * with the with... calls the app makes.
 */
package io.intercom.android.sdk.identity;

import java.util.HashMap;
import java.util.Map;

public class Registration {

    private String userId;
    private String email;
    private final Map<String, Object> userAttributes = new HashMap<>();

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserAttributes(Map<String, Object> attributes) {
        userAttributes.putAll(attributes);
        return this;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }
}
