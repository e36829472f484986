/*
 * Sugar ORM row for one offer app's local state: the ad and app ids, the ad as JSON, a status code
 * and a timestamp. getStatusDescription turns a status code into a readable label.
 */
package torvito.database;

import com.orm.SugarRecord;

/**
 * One offer app's state on this device, keyed by app id, with the ad as JSON; rows with
 * statuses 2, 3, 5 and 7 are waiting to be reported to the server.
 */
public class SyncTable extends SugarRecord {

    private String adId;

    private String appId;

    private String json;

    private int status;

    private int timestamp;

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Static, so a label can be had for a bare status code without loading a row.
     */
    public static String getStatusDescription(int status) {
        switch (status) {
            case 2:
                return "clicked";
            case 3:
                return "installed";
            case 4:
                return "pending";
            case 5:
                return "opened";
            case 6:
                return "completed";
            case 7:
                return "uninstalled";
            default:
                // Codes outside 2 to 7, such as 0 or 1, give a label carrying the number, e.g.
                // unknown(1), instead of failing.
                return "unknown(" + status + ")";
        }
    }
}
