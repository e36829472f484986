// Stand-in for Facebook Audience Network's AdError: why an ad request delivered nothing.
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError("No fill");
    public static final AdError INTERNAL_ERROR = new AdError("Ads not initialized");

    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
