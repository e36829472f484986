/*
 * Stand-in for Account Kit's AccountKit (com.facebook.android:account-kit-sdk, a phone sign-in
 * service that can't be reached here). It reads the result of the AccountKitActivity stand-in,
 * keeps the signed-in account and answers for it on the main thread. As in the SDK, using it
 * before it is initialized is an error.
 */
package com.facebook.accountkit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.accountkit.ui.AccountKitActivity;

public final class AccountKit {
    private static Context applicationContext;
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void logOut() {
        currentAccessToken = null;
    }

    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        checkInitialized();
        if (data == null) {
            return new AccountKitLoginResult(null, null, true);
        }
        String error = data.getStringExtra(AccountKitActivity.EXTRA_ERROR);
        if (error != null) {
            return new AccountKitLoginResult(null,
                    new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, error), false);
        }
        Account account = new Account(data.getStringExtra(AccountKitActivity.EXTRA_ACCOUNT_ID),
                new PhoneNumber(data.getStringExtra(AccountKitActivity.EXTRA_PHONE)),
                data.getStringExtra(AccountKitActivity.EXTRA_EMAIL));
        currentAccessToken = new AccessToken(data.getStringExtra(AccountKitActivity.EXTRA_TOKEN), account);
        return new AccountKitLoginResult(currentAccessToken, null, false);
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        checkInitialized();
        final AccessToken token = currentAccessToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED,
                            "No account is signed in."));
                } else {
                    callback.onSuccess(token.account);
                }
            }
        });
    }

    private static void checkInitialized() {
        if (applicationContext == null) {
            throw new IllegalStateException("Account Kit has not been initialized, call AccountKit.initialize() first.");
        }
    }
}
