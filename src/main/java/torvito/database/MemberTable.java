package torvito.database;

import com.model.DbRecord;
import com.model.annotation.DbColumn;

public class MemberTable extends DbRecord{

    @DbColumn
    private String deviceId;

    @DbColumn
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
