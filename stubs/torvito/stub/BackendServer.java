/*
 * Stands in for the app's backend server (the ad and rewards server at ads.example, app.example
 * and dev.example), which cannot be reached here. It answers the app's requests (sign in,
 * register, logout, invite codes, profile, notice, offers, history, installed-app reports, update
 * download) from a small in-memory state: the members who registered, their coins and a few
 * offers. The app reaches it through the JVM's proxy properties, so each request line carries the
 * whole URL the app asked for; the member is known by the session cookie set at sign-in.
 */
package torvito.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BackendServer {

    private static final int WELCOME_COINS = 500;
    private static final int INVITE_COINS = 200;
    private static final String[][] OFFERS = {
            // ad_id, app_id, title, coins
            {"101", "com.example.puzzle", "Puzzle Quest", "300"},
            {"102", "com.example.weather", "Weather Now", "150"},
            {"103", "com.example.recipes", "Daily Recipes", "220"},
    };

    private static class Member {
        int uid;
        String sid, name, email, phone, geo = "", inviteCode, invitedBy;
        int coin = WELCOME_COINS;
        long joined = System.currentTimeMillis() / 1000;
        Set<String> pending = new LinkedHashSet<>(), completed = new LinkedHashSet<>(), skipped = new LinkedHashSet<>();
        String apps = "";
    }

    private final Map<String, Member> membersBySid = new LinkedHashMap<>();
    private final Map<Integer, Member> membersByUid = new HashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** Starts the server on 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.server.getAddress().getPort()));
        return backend;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String path = uri.getRawPath();
        Map<String, String> p = new HashMap<>();
        parse(uri.getRawQuery(), p);
        parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        Member me = sessionMember(ex.getRequestHeaders().getFirst("Cookie"));
        String op = p.getOrDefault("op", "");
        Object body;

        if (!host.endsWith(".example")) {
            send(ex, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every path ending in .apk, whatever the app, gets the same 32 KB of filler bytes rather
        // than an installable package.
        if (path.endsWith(".apk")) {
            byte[] apk = new byte[32 * 1024];
            Arrays.fill(apk, (byte) 7);
            send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        switch (op) {
            case "cr": case "reg": {
                Member m = membersBySid.get(p.get("sid"));
                if (op.equals("reg") && m == null && p.get("sid") != null) {
                    m = register(p);
                }
                if (m == null) {
                    body = map("success", false, "reason", map("em", "This account is not registered yet."));
                } else {
                    ex.getResponseHeaders().add("Set-Cookie", "mid=" + m.uid + "; domain=.example; path=/");
                    body = map("success", true, "id", m.uid, "prompt_email", false, "banned", false);
                }
                break;
            }
            case "lo":
                ex.getResponseHeaders().add("Set-Cookie", "mid=0; domain=.example; path=/");
                body = map("success", me != null, "message", me != null ? "Signed out." : "Not signed in.");
                break;
            case "civ": {
                Member inviter = byInviteCode(p.get("ivc"));
                body = inviter == null ? map("success", false, "message", "Invitation code not valid.")
                        : map("success", true, "fullname", inviter.name, "coin", INVITE_COINS, "avatar", null,
                        "message", inviter.name + " invited you: " + INVITE_COINS + " bonus coins on sign up.");
                break;
            }
            case "gui":
                if (me != null && p.get("ct") != null) me.geo = p.get("ct");
                body = me == null ? map("success", false, "message", "Please sign in again.")
                        : map("success", true, "profile", profile(me));
                break;
            case "uui":
                if (me != null) {
                    me.phone = p.get("ctno");
                    me.geo = p.getOrDefault("gc", me.geo);
                }
                body = result(me != null, "Profile updated.");
                break;
            case "ude": {
                int amount = toInt(p.get("ulc"));
                if (me != null && amount > 0) me.coin += amount;
                body = result(me != null && amount > 0, "+" + amount + " coins");
                break;
            }
            case "update_member_app_list":
                if (me != null) me.apps = decode(p.get("apps"));
                body = result(me != null, me != null ? me.apps.split(",").length + " apps recorded." : null);
                break;
            case "post_new_install_data": case "open_ad": case "skip_ad": case "delete_installed_ad":
                body = installReport(me, op, p.get("aid"));
                break;
            default:
                if (path.contains("get_ad") || "get_ad".equals(p.get("act"))) {
                    body = ads(me, decode(p.get("fkw")), toInt(p.get("ads")));
                } else if (path.contains("/notice/")) {
                    String app = p.getOrDefault("app", "");
                    // Whatever app or version is asked for, the notice gives fixed settings:
                    // emulators allowed, no forced upgrade or migration, TrialPay off, and an
                    // upgrade link that this server answers with filler bytes.
                    body = map("success", true, "app", app, "version", p.get("ver"), "app_key", "key-" + app,
                            "moo_exchange", 1000, "allow_emulator", true, "in_store", false,
                            "force_upgrade", false, "force_migrate", false,
                            "upgrade", "http://" + host + "/update/" + app + ".apk", "uninstall", new String[0],
                            "trialpay", map("enable", false));
                } else if (path.contains("/profile/") && "2".equals(p.get("dv"))) {
                    body = history(me);
                } else if (path.contains("/cashout/") || path.contains("/wheel/") || path.contains("/mooplay/")
                        || "chart".equals(p.get("ty")) || "faq".equals(p.get("ty"))) {
                    // Cash-out, wheel, play, chart and FAQ requests all get one placeholder page
                    // showing the path, the ty parameter and the member's coins.
                    String page = "<html><body><h1>" + path + " " + p.getOrDefault("ty", "") + "</h1><p>"
                            + (me != null ? me.name + ": " + coins(me.coin) + " coins" : "Not signed in") + "</p></body></html>";
                    send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                    return;
                } else {
                    send(ex, 404, "text/plain", ("no such page: " + uri).getBytes(StandardCharsets.UTF_8));
                    return;
                }
        }
        send(ex, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Member register(Map<String, String> p) {
        Member m = new Member();
        m.uid = 1000 + membersBySid.size() + 1;
        m.sid = p.get("sid");
        m.name = p.getOrDefault("nm", "Member " + m.uid);
        m.email = p.get("em");
        m.phone = p.get("phn");
        m.inviteCode = "MOO" + m.uid;
        Member inviter = byInviteCode(p.get("ivc"));
        if (inviter != null) {
            m.invitedBy = inviter.inviteCode;
            m.coin += INVITE_COINS;
            inviter.coin += INVITE_COINS;
        }
        membersBySid.put(m.sid, m);
        membersByUid.put(m.uid, m);
        return m;
    }

    private Object installReport(Member me, String op, String aid) {
        String[] offer = offer(aid);
        if (me == null || offer == null) {
            return result(false, me == null ? "Not signed in." : "Unknown offer.");
        }
        String message;
        if (op.equals("post_new_install_data")) {
            me.pending.add(aid);
            message = "Install recorded: open " + offer[2] + " to earn " + offer[3] + " coins.";
        } else if (op.equals("open_ad") && me.pending.remove(aid)) {
            me.completed.add(aid);
            me.coin += Integer.parseInt(offer[3]);
            message = "+" + offer[3] + " coins for " + offer[2] + ".";
        } else if (op.equals("open_ad")) {
            return result(false, offer[2] + " was not installed through an offer.");
        } else if (op.equals("skip_ad")) {
            me.skipped.add(aid);
            message = offer[2] + " skipped.";
        } else {
            me.pending.remove(aid);
            message = offer[2] + " removed.";
        }
        return result(true, message);
    }

    private Object ads(Member me, String filtered, int max) {
        List<String> excluded = Arrays.asList(filtered.split(","));
        List<Object> ads = new ArrayList<>();
        // Only the three built-in offers are ever listed; completed or skipped ones and apps named
        // in fkw are left out, and a positive ads count caps the list.
        for (String[] o : OFFERS) {
            boolean done = me != null && (me.completed.contains(o[0]) || me.skipped.contains(o[0]));
            if (!done && !excluded.contains(o[1]) && (max <= 0 || ads.size() < max)) {
                ads.add(ad(o));
            }
        }
        // One fixed cashback entry comes with every answer, signed in or not.
        Object cashback = map("name", "Shop Online", "description", "5% back in coins",
                "url", "http://app.example/cashout/?ty=cashback", "icon", null);
        return map("success", true, "message", ads.isEmpty() ? "No offers left for you today." : null,
                "ads", ads, "cashback", new Object[]{cashback});
    }

    private Object history(Member me) {
        if (me == null) {
            return result(false, "Please sign in again.");
        }
        List<Object> pending = new ArrayList<>(), completed = new ArrayList<>();
        for (String aid : me.pending) pending.add(ad(offer(aid)));
        for (String aid : me.completed) completed.add(ad(offer(aid)));
        for (Member m : membersBySid.values()) {
            if (me.inviteCode.equals(m.invitedBy)) {
                completed.add(map("r_name", m.name, "coins", INVITE_COINS, "bonus_coins", 0));
            }
        }
        return map("success", true, "pending", pending, "completed", completed);
    }

    private Map<String, Object> ad(String[] o) {
        // Size, campaign name, tracking link and retention fields are fixed per offer rather than
        // served by any campaign.
        return map("ad_id", o[0], "app_id", o[1], "title", o[2], "coins", Integer.parseInt(o[3]), "coin", o[3],
                "bonus_coins", 0, "size", "12 MB", "campaign_name", "offer-" + o[0],
                "tracking_link", "http://ads.example/click/?aid=" + o[0] + "&sid=s" + o[0],
                "retention", false, "retention_active", false, "retention_coin", 0, "day_total", 0);
    }

    private Map<String, Object> profile(Member m) {
        return map("uid", m.uid, "sid", m.sid, "u_name", m.name, "u_mail", m.email, "coin", coins(m.coin),
                "gem", "0", "default_referrer_coin", coins(1000), "intercom", false, "geo", m.geo,
                "stats", map("impression", "0", "click", "0"), "joined", String.valueOf(m.joined),
                "invite_code", m.inviteCode, "invite_url", "http://app.example/?ivc=" + m.inviteCode,
                "invite_coin", String.valueOf(INVITE_COINS), "invited_coin", String.valueOf(INVITE_COINS));
    }

    private Member sessionMember(String cookies) {
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("mid")) {
                    return membersByUid.get(toInt(kv[1]));
                }
            }
        }
        return null;
    }

    private Member byInviteCode(String code) {
        for (Member m : membersBySid.values()) {
            if (m.inviteCode.equalsIgnoreCase(String.valueOf(code))) return m;
        }
        return null;
    }

    private static String[] offer(String aid) {
        for (String[] o : OFFERS) {
            if (o[0].equals(aid)) return o;
        }
        return null;
    }

    private static Map<String, Object> result(boolean success, String message) {
        return map("success", success, "message", message);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String coins(int n) {
        return NumberFormat.getNumberInstance(Locale.UK).format(n);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
