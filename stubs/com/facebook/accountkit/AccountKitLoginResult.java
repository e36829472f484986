/*
 * Stand-in for Account Kit's AccountKitLoginResult: what the sign-in screen gave back.
 */
package com.facebook.accountkit;

/**
 * Unlike Account Kit's login result, this stub gives no authorization code.
 */
public final class AccountKitLoginResult {
    private final AccessToken accessToken;
    private final AccountKitError error;
    private final boolean cancelled;

    AccountKitLoginResult(AccessToken accessToken, AccountKitError error, boolean cancelled) {
        this.accessToken = accessToken;
        this.error = error;
        this.cancelled = cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }
}
