/*
 * Stand-in for the Facebook SDK's sign-in screen (com.facebook.FacebookActivity). The account it
 * signs in is set by the system property "facebook.account" as "id,name" or "id,name,email";
 * with none set the sign-in fails. It answers at once and closes with the result.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        String account = System.getProperty("facebook.account");
        if (account == null || account.trim().isEmpty()) {
            data.putExtra(EXTRA_ERROR, "No Facebook account is signed in on this device.");
            setResult(RESULT_CANCELED, data);
        } else {
            String[] parts = account.split(",");
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_USER_ID, parts[0].trim());
            data.putExtra(EXTRA_NAME, parts.length > 1 ? parts[1].trim() : parts[0].trim());
            if (parts.length > 2 && permissions != null && permissions.contains("email")) {
                data.putExtra(EXTRA_EMAIL, parts[2].trim());
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
