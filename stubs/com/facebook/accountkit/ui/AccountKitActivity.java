/*
 * Stand-in for Account Kit's sign-in screen (com.facebook.accountkit.ui.AccountKitActivity). The
 * phone account it signs in is set by the system property "accountkit.account" as "id,phone" or
 * "id,phone,email"; with none set, or no configuration given, the sign-in fails. It answers at
 * once and closes with the result.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.AccountKitConfiguration";
    public static final String EXTRA_ERROR = "account_kit.error";
    public static final String EXTRA_TOKEN = "account_kit.token";
    public static final String EXTRA_ACCOUNT_ID = "account_kit.account_id";
    public static final String EXTRA_PHONE = "account_kit.phone";
    public static final String EXTRA_EMAIL = "account_kit.email";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration = (AccountKitConfiguration) getIntent()
                .getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        String account = System.getProperty("accountkit.account");
        Intent data = new Intent();
        if (configuration == null) {
            data.putExtra(EXTRA_ERROR, "The sign-in screen was opened without a configuration.");
        } else if (account == null || account.trim().isEmpty()) {
            data.putExtra(EXTRA_ERROR, "No phone account is signed in on this device.");
        } else {
            String[] parts = account.split(",");
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_ACCOUNT_ID, parts[0].trim());
            data.putExtra(EXTRA_PHONE, parts.length > 1 ? parts[1].trim() : "");
            if (parts.length > 2) {
                data.putExtra(EXTRA_EMAIL, parts[2].trim());
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
