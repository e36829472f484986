/*
 * Stand-in for Account Kit's LoginType: how the sign-in screen identifies the account.
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
