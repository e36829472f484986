package torvito.backend.model;

/**
 * The app notice: the key for web requests, the coin exchange rate, version and update links, and
 * switches the server sets for this app.
 */
public class NoticeResponse extends Response {
    public String app;
    public String app_key;
    public int moo_exchange;
    public String version;
    public String update;
    public String upgrade;
    public String migrate;
    public boolean in_store;
    public boolean force_upgrade;
    public boolean force_migrate;
    public boolean allow_emulator;
    public String[] uninstall;
    public Trialpay trialpay;

    public static class Trialpay {
        public boolean enable;
    }
}
