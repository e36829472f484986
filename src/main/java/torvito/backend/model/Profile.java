/*
 * Member profile fields as the server sends them, held in ProfileResponse. Balances such as coin
 * and gem arrive as strings, and PlayDialog shows them unchanged.
 */
package torvito.backend.model;

public class Profile {
    public int uid;
    public String sid;
    public String u_name;
    public String u_mail;
    public String coin;
    public String gem;
    public String geo;
    public String joined;
    public Stats stats;
    public String default_referrer_coin;
    public boolean intercom;
    public String invite_code;
    public String invite_url;
    public String invite_coin;
    public String invited_coin;
    public String last_spin_time;

    public static class Stats {
        public String impression;
        public String click;
    }
}
