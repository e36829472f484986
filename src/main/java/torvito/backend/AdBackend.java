/*
 * Fetches ads and offers from the ad server and builds the query parameters sent with them. Every
 * fetch gets its parameters from buildParams, which includes a base64 list of package names to
 * exclude. That list is drawn from an installed-app cache in shared preferences plus app ids in
 * selected SyncTable statuses. Each request is tagged with a per-method action name so release can
 * cancel it. Results carry either the parsed AdsResponse or an Error code.
 */
package torvito.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import torvito.backend.model.AdsResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.AdTable;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdBackend {
    /**
     * Method selectors, used only by buildParams and getActionName to choose parameters and tags.
     */
    private final static int GET_ONE_AD = 1;
    private final static int GET_ALL_ADS = 2;
    private final static int GET_OFFERS = 3;

    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public Result fetchAd() {
        // fetchAd only ever reads and writes the row with id 1. It is loaded before the request so
        // that a successful response can overwrite it in place.
        AdTable table = AdTable.findById(AdTable.class, 1);
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            // noCache is set here and in fetchOffers but not in fetchAllAds.
            Result httpResult = Http.newRequest()
                    .noCache()
                    .url(Link.GET_AD_URL)
                    .params(buildParams(GET_ONE_AD))
                    .tag(getActionName(GET_ONE_AD))
                    .execute();

            if (httpResult.isSuccess()) {
                AdsResponse adsResponse = null;
                String json = (String) httpResult.getData();
                // A body reading null, in any letter case, is reported as EMPTY rather than handed
                // to the parser.
                if (!json.equalsIgnoreCase("null")) {
                    try {
                        adsResponse = App.getGson().fromJson(json, AdsResponse.class);

                        // Only a successful response is saved, with its raw JSON and the current
                        // timestamp. A parse failure or an unsuccessful reply leaves the
                        // previously cached row untouched.
                        if (adsResponse != null && adsResponse.success) {
                            if (table == null) {
                                table = new AdTable();
                                table.setId(1L);
                            }

                            table.setJson(json);
                            table.setTimestamp(Utils.currentTimestamp());
                            table.save();
                        }
                    } catch (JsonSyntaxException ex) {
                    }

                    // This check sits outside the try, so a JsonSyntaxException, which leaves
                    // adsResponse null, falls through to DATA.
                    if (adsResponse != null && adsResponse.success) {
                        result = new Result(null, adsResponse);
                    } else {
                        result = new Result(torvito.core.Error.DATA);
                    }
                } else {
                    result = new Result(torvito.core.Error.EMPTY);
                }

            } else {
                result = new Result(torvito.core.Error.NETWORK);
            }
        }

        return result;
    }

    public static void clearAds() {
        AdTable.deleteAll(AdTable.class);
    }

    /**
     * Unlike fetchAd, this posts the request, skips the offline check and caches nothing. Any
     * unsuccessful HTTP result, including one caused by having no network, is reported as NETWORK.
     */
    public Result fetchAllAds(Context context) {
        Result result;

        Result httpResult = Http.newRequest()
                .post()
                .url(Link.GET_AD_URL)
                .params(buildParams(GET_ALL_ADS))
                .tag(getActionName(GET_ALL_ADS))
                .execute();

        if (httpResult.isSuccess()) {
            AdsResponse adsResponse = null;
            String json = (String) httpResult.getData();
            if (!json.equalsIgnoreCase("null")) {
                try {
                    adsResponse = App.getGson().fromJson(json, AdsResponse.class);
                } catch (JsonSyntaxException ex) {
                }

                if (adsResponse != null && adsResponse.success) {
                    result = new Result(null, adsResponse);
                } else {
                    result = new Result(torvito.core.Error.DATA);
                }
            } else {
                result = new Result(torvito.core.Error.EMPTY);
            }
        } else {
            result = new Result(torvito.core.Error.NETWORK);
        }

        return result;
    }

    /**
     * Returns the cached package set and rebuilds it only when the preference is missing or empty.
     * The rebuild collects the package of every activity matching ACTION_MAIN. A RuntimeException
     * from the package manager leaves the set empty, and that empty set is still saved, so the
     * next call scans again. synchronized keeps two callers from scanning and writing at the same
     * time.
     */
    public static synchronized Set<String> getInstalledApps() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        Set<String> packageNames = prefs.getStringSet("installed_apps", null);

        if (packageNames == null || packageNames.isEmpty()) {
            packageNames = new HashSet<>();
            final PackageManager packageManager = App.getInstance().getPackageManager();
            final Intent intentMainActivity = new Intent(Intent.ACTION_MAIN, null);
            List<ResolveInfo> listResInfo = null;
            try {
                listResInfo = packageManager.queryIntentActivities(intentMainActivity, 0);
            } catch (RuntimeException ex) {
            }

            if (listResInfo != null) {
                for (ResolveInfo item :
                        listResInfo) {
                    packageNames.add(item.activityInfo.applicationInfo.packageName);
                }
            }

            prefs.edit().putStringSet("installed_apps", packageNames).apply();
        }

        return packageNames;
    }

    /**
     * Lists every installed application, strips the brackets and spaces from Set.toString to get a
     * comma list, and base64-encodes the result. For example, a set holding a.b and c.d prints as
     * [a.b, c.d] and becomes a.b,c.d before encoding. The order follows HashSet iteration.
     */
    public static String getInstalledPackagesParam() {
        Set<String> packageNames = new HashSet<>();
        PackageManager pm = App.getInstance().getPackageManager();

        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo pkg : packages) {
            packageNames.add(pkg.packageName);
        }

        return Utils.base64Encode(packageNames.toString().replaceAll("\\[|\\]","").replaceAll(" ", ""));
    }

    private String getFilteredAppIds() {
        // The set is copied because a set returned by SharedPreferences.getStringSet must not be
        // modified, and sync-table ids are added to it below.
        Set<String> packageNames = new HashSet<>(getInstalledApps());

        // Apps already tracked in the sync table with one of these statuses are excluded too
        List<SyncTable> syncTables = Select.from(SyncTable.class).whereOr(
                Condition.prop("status").eq(6),
                Condition.prop("status").eq(4),
                Condition.prop("status").eq(5),
                Condition.prop("status").eq(7),
                Condition.prop("status").eq(3)
        ).list();
        if (syncTables != null) {
            for (SyncTable row :
                    syncTables) {
                packageNames.add(row.getAppId());
            }
        }

        // The two fixed package names always lead the list, followed by the installed and synced
        // ids joined with commas. An id found in both sources appears once, because the set drops
        // duplicates. With an empty set the string ends in a trailing comma before encoding.
        return Utils.base64Encode("com.moolocker,com.moo.cash," + TextUtils.join(",", packageNames));
    }

    /**
     * Forces the next getInstalledApps call to rescan the package manager.
     */
    public static void clearInstalledAppsCache(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove("installed_apps")
                .apply();
    }

    /**
     * Builds the tag that is set on each request and later passed to Http.cancelRequests. An
     * unknown selector yields only the class prefix.
     */
    private static String getActionName(int method) {
        String methodName = "AdBackend.";
        String className = "AdBackend.";

        switch (method) {
            case GET_ONE_AD:
                methodName = className + "getAd";
                break;
            case GET_ALL_ADS:
                methodName = className + "getAllAd";
                break;
            case GET_OFFERS:
                methodName = className + "offers";
                break;
        }

        return methodName;
    }

    /**
     * Every request carries the version, the view type, the network status and the exclusion list.
     * The device ids and package name are added only when they are non-empty. GET_ONE_AD asks for
     * 1 ad, while GET_ALL_ADS and GET_OFFERS ask for 24 and set prv. Any other selector gets
     * neither.
     */
    public Map<String, String> buildParams(int method) {
        Map<String, String> params = new HashMap<>();
        params.put("v", "2");
        params.put("view", "json");
        params.put("app_type", Utils.getNetworkStatus());
        // getFilteredAppIds runs on every call, so building parameters may scan installed apps and
        // always queries the sync table.
        params.put("fkw", getFilteredAppIds());

        String udid = Utils.getAndroidId(App.getInstance());
        String adid = Utils.getAdvertisingIdOrDeviceId(App.getInstance());
        String app = Utils.getPackageName();

        if  (udid != null && !udid.isEmpty())
            params.put("udid", udid);

        if (adid != null && !adid.isEmpty())
            params.put("adid", adid);

        if (app != null && !app.isEmpty()) {
            params.put("app", app);
        }

        if (method == GET_ONE_AD) {
            params.put("ads", "1");
        } else if (method == GET_ALL_ADS || method == GET_OFFERS) {
            params.put("prv", "1");
            params.put("ads", "24");

        }
        params.put("grp", "moocash");

        return params;
    }

    public Result fetchOffers() {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            // The logged map is built separately from the one that is sent, so identifiers and
            // filtered ids are computed twice per fetch.
            Utils.logToFile(buildParams(GET_OFFERS).toString());

            Result httpResult = Http.newRequest()
                    .noCache()
                    .url(Link.GET_AD_URL)
                    .params(buildParams(GET_OFFERS))
                    .tag(getActionName(GET_OFFERS))
                    .execute();

            if (httpResult.isSuccess()) {
                String json = (String) httpResult.getData();
                AdsResponse adsResponse = null;
                try {
                    adsResponse = App.getGson().fromJson(json, AdsResponse.class);
                } catch (JsonSyntaxException ex) {
                }

                // A response that parsed but failed keeps the server's message as a CUSTOM error
                // when it has one, and becomes DATA otherwise. A failed HTTP result is returned
                // unchanged rather than remapped to NETWORK.
                if (adsResponse != null) {
                    if (adsResponse.success) {
                        result = new Result(null, adsResponse);
                    } else if (adsResponse.message != null && !adsResponse.message.isEmpty()) {
                        result = new Result(torvito.core.Error.CUSTOM, adsResponse.message);
                    } else {
                        result = new Result(torvito.core.Error.DATA);
                    }
                } else {
                    result = new Result(torvito.core.Error.DATA);
                }
            } else {
                result = httpResult;
            }
        }

        return result;
    }

    /**
     * Clears the static context and cancels pending requests under all three action tags. Because
     * both the field and the tags are static, this affects every instance.
     */
    public void release() {
        appContext = null;
        Http.cancelRequests(getActionName(GET_ONE_AD));
        Http.cancelRequests(getActionName(GET_ALL_ADS));
        Http.cancelRequests(getActionName(GET_OFFERS));
    }
}
