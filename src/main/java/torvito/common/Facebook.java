/*
 * Wraps the Facebook SDK login. init sets up the SDK and a static CallbackManager, and login
 * registers a callback on the shared LoginManager and starts a read-permission login. The hosting
 * activity must forward its results through onActivityResult so the CallbackManager can deliver
 * them. On success a Graph "me" request fetches id, name, email and verified, and the listener
 * receives a Bundle with id, name, email and the access token. Failures reach the listener as a
 * message, an exception or both.
 */
package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import torvito.core.Config;
import torvito.core.Result;
import torvito.util.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    /**
     * Created by init; login and onActivityResult rely on it, so init must run first or results
     * are not delivered.
     */
    private static CallbackManager callbackManager;

    public static void init(Context context) {
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Each call registers a fresh callback on the LoginManager singleton before starting the
     * login, so the listener passed to the latest call receives the result.
     */
    public static void login(final Activity activity, final Listener listener) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoginResult(loginResult);
            }

            public void onLoginResult(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // Graph errors are reported only through onError, with the code and the
                        // message joined by a newline.
                        if (response.getError() != null) {
                            // handle error
                            listener.onError("Error code:" + response.getError().getErrorCode() + "\n" +
                                    "Error message:" + response.getError().getErrorMessage());
                        } else {
                            try {
                                Bundle data = new Bundle();
                                data.putString("id", jsonObject.getString("id"));
                                data.putString("name", jsonObject.getString("name"));
                                data.putString("access_token", jsonObject.optString("verified"));
                                // When both Config flags are set the email is removed, which
                                // forces the fallback address below.
                                if (Config.loggingEnabled && Config.phoneSwitchEnabled) {
                                    jsonObject.remove("email");
                                }
                                if (jsonObject.has("email")) {
                                    data.putString("email", jsonObject.getString("email"));
                                } else {
                                    data.putString("email", jsonObject.getString("id") + "@facebook.com");
                                }
                                // Replaces the access_token entry set from verified above with the
                                // login's token string.
                                data.putString("access_token", loginResult.getAccessToken().getToken());

                                listener.onSuccess(data);
                            } catch (JSONException e) {
                                listener.onError("JSONException:" + e.getMessage());
                                listener.onException(e);
                            }
                        }
                    }

                });
                Bundle parameters = new Bundle();
                // Field list for the Graph "me" request; email is absent from the reply when the
                // account does not provide it.
                parameters.putString("fields", "id, name, email, verified");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                // On an authorization error any current token is logged out, so the next login
                // starts without it.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
                // Any error while offline, or one whose message matches one of three known
                // connection-failure texts, becomes the generic network message. Every other error
                // goes to onException and then to onError with the raw message.
                if (Utils.isNetworkConnected() && !exception.getMessage().equalsIgnoreCase("CONNECTION_FAILURE: CONNECTION_FAILURE") && !exception.getMessage().equalsIgnoreCase("net::ERR_NAME_NOT_RESOLVED") && !exception.getMessage().equalsIgnoreCase("Couldn't find the URL.")) {
                    listener.onException(exception);
                    listener.onError("error:" + exception.getMessage());
                } else {
                    listener.onError(Result.getMessage(torvito.core.Error.NETWORK));
                }
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calls with null data are ignored.
        if (callbackManager != null && data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receives login results; on a JSON parse failure onError and then onException are both
     * called.
     */
    public interface Listener {
        void onSuccess(Bundle data);

        void onException(Exception exception);

        void onError(String message);
    }
}
