package torvito.database;

import com.orm.SugarRecord;

/**
 * The last ad reply (row 1) and when it was saved, in seconds.
 */
public class AdTable extends SugarRecord {

    private String json;

    private int timestamp;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
