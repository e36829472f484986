/*
 * Stand-in for Account Kit's AccessToken: the token a phone sign-in gives back.
 */
package com.facebook.accountkit;

public final class AccessToken {
    private final String token;
    final Account account;

    AccessToken(String token, Account account) {
        this.token = token;
        this.account = account;
    }

    public String getToken() {
        return token;
    }
}
