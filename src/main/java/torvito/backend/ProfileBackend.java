/*
 * Calls the profile endpoints at Link.BASE_URL and Link.MOOCASH_PROFILE_URL to fetch and update
 * the member profile, report coin changes, load install history and sync the installed app list.
 * The profile JSON lives in ProfileTable row 1 and is mirrored by the static cachedProfile. The
 * static loggedIn flag is recomputed from whether that row exists whenever the profile is saved or
 * cleared. Each network method checks connectivity before its request, builds its query through
 * buildParams and tags it through getTag, so requests can be cancelled per instance id. Outcomes
 * come back as Result objects carrying OFFLINE, NETWORK, DATA or CUSTOM errors.
 */
package torvito.backend;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Bundle;
import android.text.TextUtils;

import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.ProfileTable;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBackend {
    // Current loggedIn status, shared for all ProfileBackend instance
    private static int loggedIn;

    // Current cached ProfileResponse, shared for all ProfileBackend instance
    private static ProfileResponse cachedProfile = null;

    /**
     * The TAG_ constants choose both the query built by buildParams and the suffix getTag appends.
     */
    private final static int TAG_POST_INFO = 1;

    private final static int TAG_GET_INFO = 2;

    private final static int TAG_UPDATE_COIN = 3;

    private final static int TAG_HISTORY = 4;

    private final static int TAG_SYNC_INSTALLED_APP = 5;

    /**
     * Formatted into every request tag; the one-argument constructor uses -1, giving tags such as
     * "ProfileBackend.-1.get.info".
     */
    private final int id;

    private final Context context;

    /**
     * If the database cannot be opened, the exception is swallowed and loggedIn keeps its previous
     * value.
     */
    public static void updateLoggedIn() {
        try {
            ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
            loggedIn = profile != null ? 1 : 0;
        } catch (SQLiteCantOpenDatabaseException ignore) {
        }
    }

    /**
     * A row that throws JsonSyntaxException sets cachedProfile to null. With no row, the last in-memory value is
     * returned unchanged.
     */
    public static ProfileResponse getCachedProfile() {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile != null) {
            ProfileResponse response = null;
            try {
                response = App.getGson().fromJson(profile.getJson(), ProfileResponse.class);
            } catch (JsonSyntaxException e) {
                // do nothing
            }
            cachedProfile = response;
        }

        return cachedProfile;
    }

    public static boolean isLoggedIn() {
        return loggedIn == 1;
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn ? 1 : 0;
    }

    public ProfileBackend(Context context) {
        this(context, -1);
    }

    public ProfileBackend(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public Result fetchProfile(Bundle params) {
        // Starts from the cached profile, so a body that throws JsonSyntaxException still returns the cached copy
        // as a result.
        ProfileResponse response = getCachedProfile();

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.BASE_URL).params(buildParams(TAG_GET_INFO, params))
                .tag(getTag(TAG_GET_INFO)).execute();
        if (result.isSuccess()) {
            String json = (String) result.getData();
            if (json != null) {
                try {
                    response = App.getGson().fromJson(json, ProfileResponse.class);
                } catch (JsonSyntaxException e) {
                    // Keep the cached profile
                }
                // Only a reply whose success flag is true replaces cachedProfile, and it is
                // written to the table only when it carries a profile; a parsed reply with success
                // false is still returned but not kept.
                if (response != null && response.success) {
                    cachedProfile = response;
                    if (response.profile != null) {
                        saveProfile(json, response.profile.uid);
                    }
                }

                // A body that Gson parses to null, such as an empty string, overwrites the cached
                // starting value and gives Error.DATA.
                return response != null ? wrapProfile(response) : new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    public Result updateInfo(Bundle params) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.BASE_URL).params(buildParams(TAG_POST_INFO, params))
                .tag(getTag(TAG_POST_INFO)).execute();
        if (result.isSuccess()) {
            String json = (String) result.getData();
            if (json != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e) {
                    // Do nothing, use default null response
                }

                // Only a parsed reply whose isSuccess() is true counts as success; a null parse or
                // a reply reporting failure both give Error.DATA.
                return response != null && response.isSuccess() ? new Result(null, response)
                        : new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    public Result updateCoin(int coin, String message) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Logger.debug("ProfileBackend updateCoin, amount=" + coin);

        Bundle params = new Bundle();
        // The coin and message travel through the bundle, and buildParams copies them into the ulc
        // and fnt query fields.
        params.putString("other_coin", String.valueOf(coin));
        params.putString("fb_native_title", message);
        Result result = Http.newRequest().url(Link.BASE_URL)
                .params(buildParams(TAG_UPDATE_COIN, params)).tag(getTag(TAG_UPDATE_COIN)).execute();
        if (result.isSuccess()) {
            String json = (String) result.getData();
            if (json != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e) {
                    // Do nothing, use default null response
                }

                return response != null && response.isSuccess() ? new Result(null, response)
                        : new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    private Result wrapProfile(ProfileResponse response) {

        return new Result(null, response);
    }

    /**
     * Always writes row 1, creating it with id 1 when absent, then recomputes loggedIn, which
     * becomes 1 unless the database cannot be opened.
     */
    private void saveProfile(String json, int uid) {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile == null) {
            profile = new ProfileTable();
            profile.setId(1L);
        }

        profile.setUid(uid);
        profile.setJson(json);
        profile.save();

        updateLoggedIn();
    }

    /**
     * Removes every ProfileTable row, so the following updateLoggedIn sets loggedIn to 0;
     * cachedProfile in memory is left as it was, so getCachedProfile keeps returning it.
     */
    public static void clearProfile() {
        ProfileTable.deleteAll(ProfileTable.class);
        updateLoggedIn();
    }

    /**
     * Every query starts with view=json and act=profile; the history and sync types remove act,
     * and an unknown type gets only these two entries.
     */
    private Map<String, String> buildParams(int apiType, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        String country;
        Map<String, String> params = new HashMap<String, String>();
        params.put("view", "json");
        params.put("act", "profile");

        if (apiType == TAG_POST_INFO) {
            params.put("op", "uui");
            // A missing member_id is sent as "0", and missing phone or geocode extras are sent as
            // empty strings.
            params.put("uid", "" + extras.getInt("member_id", 0));
            params.put("ctno", extras.getString("phone", ""));
            params.put("gc", extras.getString("geocode", ""));
        } else if (apiType == TAG_GET_INFO) {
            params.put("op", "gui");
            country = Utils.getCountryCode();
            // Falls back to "MY" when the country code is null or the literal text "null"; the
            // coin update below falls back to "-" only on null.
            if (country == null || country.equals("null")) {
                country = "MY";
            }
            params.put("ct", country);
            params.put("vrn", Utils.getNetworkStatus());
        } else if (apiType == TAG_UPDATE_COIN) {
            params.put("op", "ude");
            params.put("ulc", extras.getString("other_coin", ""));
            params.put("ao", "1");
            params.put("fnt", extras.getString("fb_native_title", ""));
            params.put("fnd", Utils.getDeviceInfo());
            country = Utils.getCountryCode();
            if (country == null) {
                country = "-";
            }
            params.put("ct", country);
        } else if (apiType == TAG_HISTORY) {
            params.remove("act");
            String androidId = Utils.getAndroidId(context);
            if (androidId != null) {
                params.put("udid", androidId);
            }
            // udid is omitted when the Android id is null, and dbg=1 is added only when
            // Config.retentionEnabled is set.
            params.put("dv", "2");
            if (Config.retentionEnabled) {
                params.put("dbg", "1");
            }
        } else if (apiType == TAG_SYNC_INSTALLED_APP) {
            params.remove("act");
            params.put("op", "update_member_app_list");
            params.put("apps", AdBackend.getInstalledPackagesParam());
            String androidId = Utils.getAndroidId(context);
            if (androidId != null) {
                params.put("udid", androidId);
            }
            params.put("app", Utils.getPackageName());
        }

        return params;
    }

    private String getTag(int apiType) {
        // The id is formatted in first, so the same operation from different instances gets
        // different tags, and clearHistoryCache cancels only this instance's history requests.
        String tag = "ProfileBackend.%d.";
        tag = String.format(tag, id);

        switch (apiType) {
            case TAG_POST_INFO : {
                tag += "post.info";
                break;
            }
            case TAG_GET_INFO : {
                tag += "get.info";
                break;
            }
            case TAG_UPDATE_COIN : {
                tag += "update.coin";
                break;
            }
            case TAG_HISTORY : {
                tag += "history";
                break;
            }
            case TAG_SYNC_INSTALLED_APP : {
                tag += "installed.app";
                break;
            }
        }

        return tag;
    }

    public Result fetchHistory() {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.MOOCASH_PROFILE_URL).params(buildParams(TAG_HISTORY, 
                                                                                     new Bundle()))
                .tag(getTag(TAG_HISTORY)).execute();

        // A failed request returns its own Result unchanged rather than Error.NETWORK, unlike the
        // other methods here.
        if (result.isSuccess()) {
            String json = (String) result.getData();
            HistoryResponse response = null;
            try {
                response = App.getGson().fromJson(json, HistoryResponse.class);
            } catch (JsonSyntaxException e) {
                // Do nothing, use default null response
            }
            // A null body makes Gson return null here, which ends in Error.DATA just like
            // unparsable JSON.
            if (response != null) {
                if (response.success) {
                    // Completed ids are collected before the pending pass because that pass uses
                    // them to drop entries; each completed Ad is queued with status 6.
                    List<String> completed = new ArrayList<String>();
                    if (response.completed != null && response.completed.length > 0) {
                        for (Object o : response.completed) {
                            if (o instanceof Ad) {
                                Ad ad = (Ad) o;
                                InstalledBackend.queueApp(context, ad, 6);
                                completed.add(ad.app_id);
                            }
                        }
                    }

                    if (response.pending != null && response.pending.length > 0) {
                        List<Object> pending = new ArrayList<Object>();
                        for (Object o : response.pending) {
                            if (o instanceof Ad) {
                                Ad ad = (Ad) o;

                                // Completed apps are left out of the pending list
                                if (!completed.contains(ad.app_id)) {
                                    pending.add(ad);
                                    // Each pending Ad that is not also completed is queued with
                                    // status 4.
                                    InstalledBackend.queueApp(context, ad, 4);
                                }

                                // Retention ads get status 5 whether or not they are also
                                // completed; entries that are not Ad objects stay in the pending
                                // list untouched.
                                if (ad.retention) {
                                    InstalledBackend.updateStatus(ad, 5);
                                }
                            } else {
                                pending.add(o);
                            }
                        }

                        // The filtered list replaces the response's pending array, so callers see
                        // pending entries without completed apps.
                        response.pending = pending.toArray(new Object[pending.size()]);
                    }

                    if (!completed.isEmpty()) {
                        // Escape quotes so app ids stay literal values in the query
                        List<String> quoted = new ArrayList<String>();
                        for (String appId : completed) {
                            // For example the id "it's" becomes "it''s" before the ids are joined
                            // into app_id IN ('a','b').
                            quoted.add(String.valueOf(appId).replace("'", "''"));
                        }
                        List<SyncTable> formerlyPending = SyncTable.find(
                                SyncTable.class,
                                "app_id IN ('" + TextUtils.join("','", quoted) + "')");
                        // Every SyncTable row whose app_id is among the completed ids is moved to
                        // status 6 and saved one at a time.
                        for (SyncTable record : formerlyPending) {
                            record.setStatus(6);
                            record.save();
                        }
                    }

                    return new Result(null, response);
                } else if (response.message != null && !response.message.isEmpty()) {
                    return new Result(Error.CUSTOM, response.message);
                }
            }

            return new Result(Error.DATA);
        }

        return result;
    }

    public Result syncInstalledApps() {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.MOOCASH_PROFILE_URL)
                .params(buildParams(TAG_SYNC_INSTALLED_APP, new Bundle()))
                .tag(getTag(TAG_SYNC_INSTALLED_APP)).execute();

        if (result.isSuccess()) {
            String json = (String) result.getData();
            if (json != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e) {
                    // Do nothing, use default null response
                }

                return response != null && response.isSuccess() ? new Result(null, response)
                        : new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    public void clearHistoryCache() {
        // Cancels by the tag fetchHistory uses with this instance's id, so an instance built with
        // a different id cannot cancel these requests.
        Http.cancelRequests(getTag(TAG_HISTORY));
    }
}
