/*
 * Starts an AccountKit login that returns a token, after making sure the RECEIVE_SMS permission is
 * held. login builds the launch intent and wraps it in an OnCompleteListener. If the permission is
 * missing it requests it with code 4000 and keeps the listener for later; otherwise it runs the
 * listener at once. Running the listener starts AccountKitActivity for result with request code
 * 1111.
 */
package torvito.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public class FacebookAccountKit {
    private final Activity activity;
    private String[] permissions = new String[]{Manifest.permission.RECEIVE_SMS};
    private OnCompleteListener completeListener;

    public FacebookAccountKit(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null until login has been called, and after that the listener from the latest login.
     */
    public OnCompleteListener getCompleteListener() {
        if (completeListener != null) {
            return completeListener;
        } else {
            return null;
        }
    }

    public static void logOut() {
        AccountKit.logOut();
    }

    public void login(LoginType loginType) {
        final Intent intent = new Intent(activity, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        loginType,
                        AccountKitActivity.ResponseType.TOKEN);
        final AccountKitConfiguration configuration = configurationBuilder.build();
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);

        completeListener = new OnCompleteListener() {
            @Override
            public void onComplete() {
                activity.startActivityForResult(intent, 1111);
            }
        };
        // Only the first entry of permissions is checked, while the whole array is requested.
        if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, permissions, 4000);
        } else {
            completeListener.onComplete();
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
