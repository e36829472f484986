/*
 * Stand-in for Account Kit's AccountKitCallback (com.facebook.android:account-kit-sdk, a phone
 * sign-in service that can't be reached here).
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
