/*
 * Sugar ORM row keeping the member id beside the profile reply stored as raw JSON, both set and
 * read through the accessors.
 */
package torvito.database;

import com.orm.SugarRecord;

/**
 * The signed-in member's last profile reply (always row 1).
 */
public class ProfileTable extends SugarRecord {

    private int uid;

    private String json;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
