/*
 * Sugar ORM record that stores a device id string together with an integer mid, with plain getters
 * and setters.
 */
package torvito.database;

import com.orm.SugarRecord;

public class MemberTable extends SugarRecord{

    private String deviceId;

    private int mid;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

}
