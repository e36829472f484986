/*
 * Stand-in for the Facebook SDK's GraphRequest (the Facebook Graph API, which can't be reached
 * here). A "me" request answers the requested fields of the account its token was given for, on
 * the main thread; a token that is no longer the current one gets the Graph API's
 * invalid-token error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Answered without a network call, by comparing this token with the current one,
                // unlike the SDK, which sends the request to the Graph API.
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    callback.onCompleted(null,
                            new GraphResponse(new FacebookRequestError(190, "Invalid OAuth access token.")));
                    return;
                }
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        switch (field.trim()) {
                            case "id":
                                me.put("id", accessToken.userId);
                                break;
                            case "name":
                                me.put("name", accessToken.name);
                                break;
                            case "email":
                                if (accessToken.email != null) {
                                    me.put("email", accessToken.email);
                                }
                                break;
                            case "verified":
                                // Always true in this stub; the Graph API gives the account's own
                                // value.
                                me.put("verified", true);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
