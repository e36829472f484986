/*
 * Reports offer events to the profile endpoint and keeps per-app offer state in the local
 * SyncTable. The four post methods share one shape: check connectivity, build a parameter map
 * keyed by an operation selector, and run a tagged request. Each then maps the JSON to a Result
 * holding the Response, a CUSTOM error with the server message, DATA, or the failed HTTP result
 * unchanged. The queue methods create or update one SyncTable row per app id and, when online,
 * start SyncService for some statuses.
 */
package torvito.backend;

import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import torvito.backend.model.Ad;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.fragment.HistoryTabFragment;
import torvito.service.SyncService;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.Map;

public class InstalledBackend {
    /**
     * Operation selectors, shared by buildParams and getActionName.
     */
    private final static int RECORD = 3;
    private final static int POST_UNINSTALLED = 4;
    private final static int SKIP = 6;
    private final static int OPEN_APP = 7;

    public static Result postUninstalled(Ad offer) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Logger.debug("InstalledBackend postUninstalledApp, ad.app_id=" + offer.app_id);

            Bundle data = new Bundle();
            String aid = offer.ad_id;
            // sid is read from the tracking link's query string. A null link, or a link without
            // sid, leaves it null, and the null is still stored.
            String sid = offer.tracking_link != null ? new UrlQuerySanitizer(offer.tracking_link).getValue("sid") : null;

            data.putString("aid", aid);
            data.putString("sid", sid);

            // The hand-built bundle holds only aid and sid, which is all buildParams reads for
            // POST_UNINSTALLED.
            Result httpResult = Http.newRequest()
                    .url(Link.PROFILE_URL)
                    .params(buildParams(POST_UNINSTALLED, data))
                    .tag(getActionName(POST_UNINSTALLED))
                    .execute();

            if (httpResult.isSuccess()) {
                Response response = null;
                String json = (String) httpResult.getData();

                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException ex) {
                }

                if (response != null) {
                    if (response.success) {
                        result = new Result(null, response);
                    } else if (response.message != null && !response.message.isEmpty()) {
                        result = new Result(torvito.core.Error.CUSTOM, response.message);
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
     * Collects the per-offer fields that buildParams copies for RECORD, SKIP and OPEN_APP. dt is
     * stored as text, so 30 becomes "30". A missing country code is sent as a dash so that ct
     * always has a value.
     */
    private static Bundle buildBundle(Ad offer, int dt) {
        Bundle data = new Bundle();
        String aid = offer.ad_id;
        String sid = offer.tracking_link != null ? new UrlQuerySanitizer(offer.tracking_link).getValue("sid") : null;

        data.putString("aid", aid);
        data.putString("sid", sid);
        data.putString("pt", offer.campaign_name);
        data.putString("dt", String.valueOf(dt));

        String ct = Utils.getCountryCode();

        if (ct == null) {
            ct = "-";
        }

        data.putString("ct", ct);

        return data;
    }

    /**
     * Sent with op post_new_install_data.
     */
    public static Result postNewInstall(Ad offer, int dt) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Logger.debug("InstalledBackend postNewInstalledApp, ad.app_id=" + offer.app_id);

            Bundle data = buildBundle(offer, dt);

            Result httpResult = Http.newRequest()
                    .url(Link.PROFILE_URL)
                    .params(buildParams(RECORD, data))
                    .tag(getActionName(RECORD))
                    .execute();

            if (httpResult.isSuccess()) {
                Response response = null;
                String json = (String) httpResult.getData();

                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException ex) {
                }

                if (response != null) {
                    if (response.success) {
                        result = new Result(null, response);
                    } else if (response.message != null && !response.message.isEmpty()) {
                        result = new Result(torvito.core.Error.CUSTOM, response.message);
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
     * Same flow as postNewInstall but sent with op skip_ad, because SKIP is the fallback branch of
     * the op choice in buildParams.
     */
    public static Result postSkipped(Ad offer, int dt) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Logger.debug("InstalledBackend postSkippedApp, ad.app_id=" + offer.app_id);

            Bundle data = buildBundle(offer, dt);

            Result httpResult = Http.newRequest()
                    .url(Link.PROFILE_URL)
                    .params(buildParams(SKIP, data))
                    .tag(getActionName(SKIP))
                    .execute();

            if (httpResult.isSuccess()) {
                Response response = null;
                String json = (String) httpResult.getData();

                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException ex) {
                }

                if (response != null) {
                    if (response.success) {
                        result = new Result(null, response);
                    } else if (response.message != null && !response.message.isEmpty()) {
                        result = new Result(torvito.core.Error.CUSTOM, response.message);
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

    public static Result postOpened(Ad offer, int dt) {

        return postOpenedApp(offer, dt, false);
    }

    /**
     * The extra flags go into the map after buildParams returns. postOpened always passes false,
     * so rtn is sent only by direct callers of this method, and dbg depends on
     * Config.loggingEnabled.
     */
    public static Result postOpenedApp(Ad offer, int dt, boolean returnCheck) {
        Result result;

        if (!Utils.isNetworkConnected()) {
            result = new Result(torvito.core.Error.OFFLINE);
        } else {
            Logger.debug("InstalledBackend postOpenedApp, ad.app_id=" + offer.app_id);


            Bundle data = buildBundle(offer, dt);

            Map<String, String> params = buildParams(OPEN_APP, data);

            if (returnCheck) {
                params.put("rtn", "1");
            }

            if (Config.loggingEnabled) {
                params.put("dbg", "1");
            }

            Result httpResult = Http.newRequest()
                    .url(Link.PROFILE_URL)
                    .params(params)
                    .tag(getActionName(OPEN_APP))
                    .execute();

            if (httpResult.isSuccess()) {
                Response response = null;
                String json = (String) httpResult.getData();

                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException ex) {
                }

                if (response != null) {
                    if (response.success) {
                        result = new Result(null, response);
                    } else if (response.message != null && !response.message.isEmpty()) {
                        result = new Result(torvito.core.Error.CUSTOM, response.message);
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
     * Builds the request tag. An unknown selector yields only the class prefix.
     */
    private static String getActionName(int method) {
        String methodName = "InstalledBackend.";
        String className = "InstalledBackend.";

        switch (method) {
            case SKIP:
                methodName = className + "skip";
                break;
            case RECORD:
                methodName = className + "newInstall";
                break;
            case OPEN_APP:
                methodName = className + "opened";
                break;
            case POST_UNINSTALLED:
                methodName = className + "uninstalled";
                break;
        }

        return methodName;
    }

    /**
     * Every request carries view, did and app. RECORD, SKIP and OPEN_APP also send the bundle
     * fields plus language, network status and device model. POST_UNINSTALLED sends only aid and
     * sid with its own op. A key missing from the bundle puts a null value in the map.
     */
    private static Map<String, String> buildParams(int method, Bundle data) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");

        params.put("did", Utils.getAndroidId(App.getInstance()));

        if (method == RECORD || method == SKIP || method == OPEN_APP) {
            params.put("op", method == RECORD ? "post_new_install_data" : method == OPEN_APP ? "open_ad" : "skip_ad");
            params.put("aid", data.getString("aid"));
            params.put("sid", data.getString("sid"));
            params.put("pt", data.getString("pt"));
            params.put("dt", data.getString("dt"));
            params.put("ct", data.getString("ct"));
            params.put("ln", Utils.getLanguageId());
            params.put("app_type", Utils.getNetworkStatus());
            params.put("pm", Utils.getDeviceModel());
        } else if (method == POST_UNINSTALLED) {
            params.put("op", "delete_installed_ad");
            params.put("aid", data.getString("aid"));
            params.put("sid", data.getString("sid"));
        }

        params.put("app", Utils.getPackageName());

        return params;
    }

    /**
     * Finds the row by app id and re-queues the ad stored in its JSON, so an unknown app id does
     * nothing. The debug line runs before the null check, so a null appId is still logged.
     */
    public static void queueAppById(Context context, String appId, int status) {
        Logger.debug("InstalledBackend queueApp, appId=" + appId + ", status=" + SyncTable.getStatusDescription(status));
        if (appId == null)
            return;

        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(appId)).first();

        if (row != null) {
            queueApp(context, App.getGson().fromJson(row.getJson(), Ad.class), status);
        }
    }

    /**
     * An existing row is reused, so each app id keeps a single row. A new row gets the ad's ids
     * and serialized JSON. For an existing row, status 2 refreshes the timestamp. A request to set
     * status 4 on a row already at 5 is ignored, so 4 never replaces 5 through this method.
     */
    public static void queueApp(Context context, Ad ad, int status) {
        Logger.debug("InstalledBackend queueApp, ad.app_id=" + ad.app_id + ", status=" + SyncTable.getStatusDescription(status));
        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(ad.app_id)).first();

        if (row == null) {
            row = new SyncTable();
            row.setAdId(ad.ad_id);
            row.setAppId(ad.app_id);
            row.setJson(App.getGson().toJson(ad));
        } else if (status == 2) {
            row.setTimestamp(Utils.currentTimestamp());
        } else if (status == 4 && row.getStatus() == 5) {
            return;
        }

        queueRow(context, row, status);
    }

    public static void queueRow(Context context, SyncTable row, int status) {
        Logger.debug("InstalledBackend queueApp, row.appId=" + row.getAppId() + ", status=" + SyncTable.getStatusDescription(status));
        // Status and timestamp are saved before the switch, so the row is stored even when offline
        // and for statuses that start no sync.
        row.setStatus(status);
        row.setTimestamp(Utils.currentTimestamp());
        row.save();

        // These statuses are pushed to the server right away by the sync service
        switch (status)
        {
            case 2:
            case 3:
            case 5:
            case 7:
                // When offline, the row only keeps its new status and nothing here starts the
                // service later. For status 5 the history tab is flagged for refresh only when the
                // service was actually started.
                if (Utils.isNetworkConnected()) {
                    context.startService(new Intent(context, SyncService.class));

                    if (status == 5)
                        HistoryTabFragment.setRefreshPending(true);
                }
                break;
        }
    }

    /**
     * Changes the status without touching the timestamp or starting the service. When no row has
     * this app id, nothing changes.
     */
    public static void updateStatus(Ad ad, int status) {
        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(ad.app_id)).first();

        if (row != null) {
            row.setStatus(status);
            row.save();
        }
    }
}
