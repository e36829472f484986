package torvito.database;

import com.orm.SugarRecord;

/**
 * One stored HTTP cookie: its name and the cookie itself as JSON.
 */
public class CookiesTable extends SugarRecord {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
