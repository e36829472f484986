/*
 * Sends sign-in, registration, sign-out and invite-code requests to the base endpoint and wraps
 * the parsed JSON in a Result. Each call checks connectivity, builds its parameters with
 * buildParams from the caller's Bundle, and runs a request tagged by getActionName. Login and
 * register set the secure flag, and only login posts. A null body or a failed request maps to
 * NETWORK, and unparsable JSON maps to DATA.
 */
package torvito.backend;

import android.os.Bundle;

import torvito.activity.LoginActivity;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class LoginBackend {
    /**
     * Operation selectors, shared by buildParams and getActionName.
     */
    private static final int REGISTER = 1;
    private static final int LOGIN = 2;
    private static final int LOGOUT = 3;
    private static final int APPLY_INVITE_CODE = 4;


    public Result login(Bundle data) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Result httpResult = Http.newRequest()
                    .url(Link.BASE_URL)
                    .post()
                    .secure()
                    .params(buildParams(LOGIN, data))
                    .tag(getActionName(LOGIN))
                    .execute();

            if (httpResult.isSuccess()) {
                String json = (String) httpResult.getData();
                if (json != null) {
                    LoginResponse response = null;
                    try {
                        response = App.getGson().fromJson(json, LoginResponse.class);
                    } catch (JsonSyntaxException ex) {
                    }

                    // toResult wraps the response without checking its own success flag, so the
                    // caller has to read that from the returned data.
                    result = response != null ? toResult(response) : new Result(torvito.core.Error.DATA);
                } else {
                    result = new Result(torvito.core.Error.NETWORK);
                }
            } else {
                result = new Result(torvito.core.Error.NETWORK);
            }
        }

        return result;
    }

    public Result register(Bundle data) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Result httpResult = Http.newRequest()
                    .url(Link.BASE_URL)
                    .secure()
                    .params(buildParams(REGISTER, data))
                    .tag(getActionName(REGISTER))
                    .execute();

            if (httpResult.isSuccess()) {
                String json = (String) httpResult.getData();
                if (json != null) {
                    LoginResponse response = null;
                    try {
                        response = App.getGson().fromJson(json, LoginResponse.class);
                    } catch (JsonSyntaxException ex) {
                    }

                    result = response != null ? toResult(response) : new Result(torvito.core.Error.DATA);
                } else {
                    result = new Result(torvito.core.Error.NETWORK);
                }
            } else {
                result = new Result(torvito.core.Error.NETWORK);
            }
        }

        return result;
    }

    public Result applyInviteCode(Bundle data) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Result httpResult = Http.newRequest()
                    .url(Link.BASE_URL)
                    .params(buildParams(APPLY_INVITE_CODE, data))
                    .tag(getActionName(APPLY_INVITE_CODE))
                    .execute();

            if (httpResult.isSuccess()) {
                String json = (String) httpResult.getData();
                if (json != null) {
                    InviteResponse response = null;
                    try {
                        response = App.getGson().fromJson(json, InviteResponse.class);
                    } catch (JsonSyntaxException ex) {
                    }

                    // The invite response is passed through without any check of its contents.
                    result = response != null ? new Result(null, response) : new Result(torvito.core.Error.DATA);
                } else {
                    result = new Result(torvito.core.Error.NETWORK);
                }
            } else {
                result = new Result(torvito.core.Error.NETWORK);
            }
        }

        return result;
    }

    private Result toResult(LoginResponse response) {
        return new Result(null, response);
    }

    public Result logout() {
        Result result;
        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Result httpResult = Http.newRequest()
                    .url(Link.BASE_URL)
                    .params(buildParams(LOGOUT, new Bundle()))
                    .tag(getActionName(LOGOUT))
                    .execute();

            if (httpResult.isSuccess()) {
                String json = (String) httpResult.getData();
                if (json != null) {
                    Response response = null;
                    try {
                        response = App.getGson().fromJson(json, Response.class);
                    } catch (JsonSyntaxException ex) {
                    }

                    // Logout alone checks isSuccess, so a reply that parses but reports failure
                    // becomes DATA.
                    result = response == null || !response.isSuccess() ? new Result(torvito.core.Error.DATA) : new Result(null, response);
                } else {
                    result = new Result(torvito.core.Error.NETWORK);
                }
            } else {
                result = new Result(torvito.core.Error.NETWORK);
            }
        }

        return result;
    }

    /**
     * Every request starts with act=register, view and ao, whatever the method. APPLY_INVITE_CODE
     * adds only op and the invite code. Every other method adds mrt. LOGOUT then adds op=lo, while
     * LOGIN and REGISTER send the bundle's id as sid and include email only when present.
     */
    private static Map<String, String> buildParams(int method, Bundle data) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "register");
        params.put("view", "json");
        params.put("ao", "1");

        switch (method) {
            case APPLY_INVITE_CODE:
                params.put("op", "civ");
                // A bundle without the invite-code key puts a null value into the map.
                params.put("ivc", data.getString(LoginActivity.invitationCodeKey));
                break;
            default:
                params.put("mrt", "1");
                if (method == LOGOUT) {
                    params.put("op", "lo");
                } else {
                    params.put("sid", data.getString("id"));

                    String em = data.getString("email");
                    if (em != null)
                        params.put("em", em);

                    // Registration starts with rt=fb. A non-empty phone number sets sty, adds phn
                    // and replaces rt with ak, because the later put overwrites the earlier value.
                    if (method == REGISTER) {
                        params.put("aty", "2");
                        params.put("app", "2");
                        params.put("op", "reg");
                        params.put("rt", "fb");
                        params.put("ivc", data.getString(LoginActivity.invitationCodeKey));
                        params.put("nm", data.getString("name"));
                        params.put("sat", data.getString("access_token"));
                        String androidId = Utils.getAndroidId(App.getInstance());
                        params.put("udid", androidId);
                        params.put("phm", android.os.Build.MODEL);

                        String ph = data.getString("phone_number");

                        if (ph != null && !ph.isEmpty()) {
                            params.put("sty", "accountkit");
                            params.put("phn", ph);
                            params.put("rt", "ak");
                        }
                    } else if (method == LOGIN) {
                        // Login chooses sty by whether a phone number is present, and sat is sent
                        // in both cases.
                        String ph = data.getString("phone_number");

                        params.put("op", "cr");

                        if (ph != null && !ph.isEmpty()) {
                            params.put("sty", "accountkit");
                            params.put("phn", ph);
                        } else {
                            params.put("sty", "facebook");
                        }

                        params.put("sat", data.getString("access_token"));
                    }
                }

                break;
        }

        return params;
    }

    /**
     * Builds the request tag. An unknown selector yields only the class prefix.
     */
    private static String getActionName(int method) {
        String methodName = "LoginBackend.";
        String className = "LoginBackend.";

        switch (method) {
            case REGISTER:
                methodName = className + "register";
                break;
            case LOGIN:
                methodName = className + "login";
                break;
            case LOGOUT:
                methodName = className + "logout";
                break;
            case APPLY_INVITE_CODE:
                methodName = className + "invite";
                break;
        }

        return methodName;
    }
}
