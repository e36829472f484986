/*
 * Plain fields that Gson fills from one offer item; AdsResponse and HistoryResponse read each list
 * item into this class.
 */
package torvito.backend.model;

public class Ad {
    public String ad_id;
    public String app_id;
    public String campaign_name;
    public String title;
    public String icon;
    public String size;
    public String tracking_link;
    public String spin_url;
    public String coin;
    public int coins;
    public int bonus_coins;
    public boolean unqualified;
    public boolean retention;
    public boolean retention_active;
    public int retention_coin;
    public int day_total;
    public int day_left;
}
