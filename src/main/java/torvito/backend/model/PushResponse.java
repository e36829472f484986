package torvito.backend.model;

/**
 * The data of a push notification.
 */
public class PushResponse {
    public String title;
    public String contentText;
    public String app_name;
    public String new_share;
    public String page;
    public String link;
}
