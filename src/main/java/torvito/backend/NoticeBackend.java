/*
 * Fetches the notice/update response from Link.NOTICE_URL, keeps its raw JSON and a fetch
 * timestamp in the default SharedPreferences, and serves that stored copy for an hour before
 * asking the network again. fetchNotice and getCachedNotice share the "update_response" key.
 * applyResponse records the response's moo_exchange in a static field before wrapping the response
 * in a Result. checkPlayStore probes the app's store listing with a HEAD request, and
 * isNewerVersion compares dotted version strings numerically, segment by segment.
 */
package torvito.backend;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.Calendar;

public class NoticeBackend {
    // Cache expires in 3600 secs
    private final static int CACHED_EXPIRE = 3600;

    /**
     * Selects the request tag built by getTag; only this value gets a suffix there.
     */
    private static final int TAG_NOTICE = 1;

    /**
     * Static, so the moo_exchange from the last applied response is shared by every NoticeBackend
     * instance.
     */
    private static int exchange = 0;

    /**
     * Returns null when nothing is stored or the stored text throws JsonSyntaxException, with no age check.
     */
    public static NoticeResponse getCachedNotice() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(App.getInstance());
        String json = preferences.getString("update_response", null);

        NoticeResponse response = null;
        try {
            response = App.getGson().fromJson(json, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            // Do nothing, use default null response
        }

        return response;
    }

    public Result fetchNotice(Bundle params) {
        // A null bundle or a missing skip_cache key means the cache is tried first.
        boolean skipCache = params != null ? params.getBoolean("skip_cache", false) : false;

        // With logging enabled the cache is bypassed, so every call goes to the network.
        if (Config.loggingEnabled) {
            skipCache = true;
        }

        String url;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(App.getInstance());

        if (!skipCache) {
            String json = preferences.getString("update_response", null);
            if (json != null) {
                // A missing timestamp reads as 0; the copy counts as fresh while now is before the
                // stored timestamp plus CACHED_EXPIRE seconds.
                int timestamp = preferences.getInt("update_timestamp", 0);
                Calendar expire = Utils.toCalendar(timestamp);
                expire.add(Calendar.SECOND, CACHED_EXPIRE);
                Calendar now = Calendar.getInstance();

                // A cached copy that throws JsonSyntaxException or gives null falls through to the network request
                // below.
                if (now.before(expire)) {
                    NoticeResponse response = null;

                    try {
                        response = App.getGson().fromJson(json, NoticeResponse.class);
                    } catch (JsonSyntaxException e) {
                        // Do nothing, use default null response
                    }

                    if (response != null) {
                        return applyResponse(response);
                    }
                }
            }
        }

        // Offline is reported only after the cache has had its chance, so a fresh cached notice is
        // still returned without a connection.
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        url = Link.NOTICE_URL;

        Result result = Http.newRequest().url(url).get().tag(getTag(TAG_NOTICE)).execute();
        if (result.isSuccess()) {
            String response = (String) result.getData();
            if (response != null) {
                NoticeResponse noticeResponse = null;
                try {
                    noticeResponse = App.getGson().fromJson(response, NoticeResponse.class);
                } catch (JsonSyntaxException e) {
                    // Do nothing, use default null response
                }

                // The raw body and the current timestamp are stored only when the body parsed, so
                // an unparsable reply never replaces the cached copy and instead returns
                // Error.DATA.
                if (noticeResponse != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("update_response", response);
                    editor.putInt("update_timestamp", Utils.currentTimestamp());
                    editor.apply();

                    return applyResponse(noticeResponse);
                } else {
                    return new Result(Error.DATA);
                }
            } else {
                return new Result(Error.NETWORK);
            }
        }

        // A failed request gives Error.NETWORK, the same code as a successful request with a null
        // body.
        return new Result(Error.NETWORK);
    }

    private Result applyResponse(NoticeResponse response) {
        exchange = response.moo_exchange;

        return new Result(null, response);
    }

    public Result checkPlayStore() {
        Response response = new Response();
        String storeUrl = "https://play.google.com/store/apps/details?id=" + Utils.getPackageName();
        // The returned Result never carries an error; callers read response.success, which is true
        // only when the HEAD request succeeded.
        response.success = Http.newRequest().head().url(storeUrl).execute().isSuccess();
        return new Result(null, response);
    }

    /**
     * Compares segments as integers, so "1.10" is newer than "1.2": segment 0 is 1 vs 1, segment 1
     * is 10 vs 2, giving true. currentVersion must be non-null once freshVersion differs from it,
     * and a non-numeric segment throws NumberFormatException out of the method.
     */
    public static boolean isNewerVersion(String currentVersion, String freshVersion) {
        if (freshVersion == null || freshVersion.equals(currentVersion)) {
            return false;
        }

        String[] fresh = freshVersion.split("\\.");
        String[] current = currentVersion.split("\\.");

        for (int i = 0; i < Math.max(current.length, fresh.length); i++) {
            int fi = 0;
            int ci = 0;

            // fresh[i] is parsed before current[i], so when only current runs out fi keeps its
            // value: fresh "1.2.1" against current "1.2" compares 1 with 0 at index 2 and returns
            // true. When fresh runs out first, both stay 0.
            try {
                fi = Integer.parseInt(fresh[i]);
                ci = Integer.parseInt(current[i]);
            } catch (IndexOutOfBoundsException e) {
                // Do nothing, use default fi, ci = 0
            }

            if (fi > ci) {
                return true;
            } else if (fi < ci) {
                return false;
            }
        }

        return false;
    }

    /**
     * Yields "NoticeBackend.get.tag" for TAG_NOTICE and the bare "NoticeBackend." prefix for any
     * other value.
     */
    private String getTag(int apiType) {
        String tag = "NoticeBackend.";
        switch (apiType) {
            case TAG_NOTICE : {
                tag += "get.tag";
                break;
            }
        }

        return tag;
    }
}
