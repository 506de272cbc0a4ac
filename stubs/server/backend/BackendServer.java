/*
 * Back-end stand-in for the app's server: a small HTTP server on 127.0.0.1 (JDK HttpServer + Gson)
 * that answers the app's API (app/api/ApiService) with state kept in memory per instance
 * (members, codes, tokens, user apps, orders, recharges, messages, devices, uploads) and the
 * catalogue read from the class-path resource backend/catalogue.json. Payments are never made
 * here: a recharge stays unpaid until a test calls markRechargePaid.
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * exchange serves static/ paths outside the lock. It reads every other request into a Req: a JSON
 * object or array, form fields or raw multipart bytes, plus the member named by a bearer token.
 * Under the instance lock it answers with a reply queued by answerNext, used once, or with route's
 * result wrapped as code 0. route matches "METHOD path" with api/app/ stripped, then the id paths.
 * Refusals are thrown as Fail and sent in the same envelope: status 200 with code RULE for refused
 * input, 200 with TOKEN for a missing or deregistered member, 500 for other errors. Orders,
 * recharges, messages, devices and uploads share one id counter starting at 1001.
 */
public final class BackendServer {
    private static final int RULE = 10001, TOKEN = 443;
    private static final long DAY = 86400, MONTH = 30 * DAY;
    private static final Pattern ID_PATH = Pattern.compile(
            "api/app/(user-orders/payment|pay/recharges|messages|connections/probe)/([^/]+)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject cat;
    private final Gson gson = new Gson();
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Member> tokens = new HashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Recharge> recharges = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, JsonArray> records = new HashMap<>();
    private int seq = 1000;
    private final Map<String, JsonObject> next = new HashMap<>();

    static final class Member {
        int id, type;
        String mobile, email, countryCode, password, orgId, openid, shareDay;
        boolean gone, applyStatus;
        double coin;
        long expiry;
        final Set<Integer> apps = new LinkedHashSet<>(), packs = new LinkedHashSet<>();
        final Map<Integer, Integer> devs = new TreeMap<>();
        final JsonObject details = new JsonObject();
        JsonObject enterprise;
        final JsonArray invited = new JsonArray();

        String username() {
            return type == 1 ? mobile : type == 2 ? email : "wx_" + openid;
        }
    }

    static final class Order {
        int id, type, payStatus = 1, status = 1;
        Member m;
        String no;
        double coin;
        long created, updated, expires;
        final Set<Integer> packs = new LinkedHashSet<>();
        final Map<Integer, Integer> devs = new TreeMap<>();
        JsonObject card;
    }

    static final class Recharge {
        int id, payType;
        Member m;
        JsonObject pkg;
        String tradeNo;
        long created, paidAt;
    }

    static final class Msg {
        int id;
        Member m;
        String title, content, url = "";
        int type = 1;
        long created;
        boolean read;
    }

    static final class Device {
        int id;
        Member m;
        JsonObject info;
        long created;
    }

    static final class Fail extends RuntimeException {
        final int http, code;
        final JsonElement data;

        Fail(int http, int code, String message, JsonElement data) {
            super(message);
            this.http = http;
            this.code = code;
            this.data = data;
        }
    }

    static final class Req {
        String method, path;
        final Map<String, String> q = new HashMap<>();
        JsonObject b = new JsonObject();
        JsonArray arr = new JsonArray();
        Member user;
        byte[] raw;
        String contentType;
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        String text;
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("backend/catalogue.json")) {
            if (in == null) throw new IOException("backend/catalogue.json is not on the class path");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int bound = http.getAddress().getPort();
        text = text.replace("{base}", "http://127.0.0.1:" + bound + "/").replace("{port}", String.valueOf(bound));
        cat = JsonParser.parseString(text).getAsJsonObject();
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] a) throws InterruptedException {
        BackendServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8787);
        System.out.println("backend stand-in on " + s.baseUrl());
        Thread.currentThread().join();
    }

    /** The last sign-in code issued for this mobile number or e-mail address, or null. */
    public synchronized String lastCode(String target) {
        return codes.get(target);
    }

    /** The requests of one kind kept as records (probe-results, app-upload-logs, exception-logs, ...), oldest first. */
    public synchronized JsonArray records(String kind) {
        return records.getOrDefault(kind, new JsonArray()).deepCopy();
    }

    /** An uploaded file's bytes by the path its upload answered, or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** Test-only: marks a recharge paid and credits what it bought to its user. */
    public synchronized void markRechargePaid(int rechargeId) {
        Recharge r = recharges.stream().filter(x -> x.id == rechargeId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no recharge " + rechargeId));
        if (r.paidAt != 0) return;
        r.paidAt = now();
        if (i(r.pkg, "type", 1) == 2) {
            r.m.coin += i(r.pkg, "equal_coin", 0);
        } else {
            r.m.expiry = Math.max(now(), r.m.expiry) + i(r.pkg, "seconds", 0);
        }
        message(r.m, "Recharge paid", s(r.pkg, "name") + " (" + r.tradeNo + ")");
    }

    /** Test-only: the next request to route ("POST pay/recharge") is answered with this code and data, e.g. an error or no list. */
    public synchronized void answerNext(String route, int code, JsonElement data) {
        next.put(route, obj("code", code, "message", code == 0 ? "ok" : "refused by the test", "data", data));
    }

    /** Test-only: the operator sends a notice to an account (type 1 = text, 2 = a link in url). */
    public synchronized void sendMessage(String account, int type, String title, String content, String url) {
        Member m = find(account);
        if (m == null) throw new IllegalArgumentException("no account " + account);
        Msg g = message(m, title, content);
        g.type = type;
        g.url = url;
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        String rawPath = ex.getRequestURI().getPath().replaceAll("^/+", "");
        if (rawPath.startsWith("static/")) {
            byte[] file = staticFile(rawPath);
            ex.getResponseHeaders().set("Content-Type", rawPath.matches(".*\\.(png|jpe?g|gif|webp)$") ? "image/png" : "application/octet-stream");
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(file);
            }
            return;
        }
        int status = 200;
        JsonObject out;
        try {
            Req r = read(ex);
            synchronized (this) {
                JsonObject canned = next.remove(r.method + " " + r.path.replaceFirst("^api/app/", ""));
                out = canned != null ? canned : obj("code", 0, "message", "ok", "data", route(r));
            }
        } catch (Fail f) {
            status = f.http;
            out = obj("code", f.code, "message", f.getMessage(), "data", f.data);
        } catch (RuntimeException e) {
            status = 500;
            out = obj("code", 500, "message", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String p = ex.getRequestURI().toString().split("\\?")[0];
        r.path = URLDecoder.decode(p, StandardCharsets.UTF_8).replaceAll("^/+|/+$", "").replaceAll("/{2,}", "/");
        parsePairs(ex.getRequestURI().getRawQuery(), r.q);
        try (InputStream in = ex.getRequestBody()) {
            r.raw = in.readAllBytes();
        }
        r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (r.raw.length > 0 && !r.contentType.startsWith("multipart/")) {
            String text = new String(r.raw, StandardCharsets.UTF_8);
            if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> form = new HashMap<>();
                parsePairs(text, form);
                form.forEach(r.b::addProperty);
            } else {
                try {
                    JsonElement e = JsonParser.parseString(text);
                    if (e.isJsonObject()) r.b = e.getAsJsonObject();
                    else if (e.isJsonArray()) r.arr = e.getAsJsonArray();
                } catch (RuntimeException e) {
                    throw new Fail(400, 400, "body is not JSON", null);
                }
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            synchronized (this) {
                r.user = tokens.get(auth.substring(7).trim());
            }
        }
        return r;
    }

    private static void parsePairs(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- routing ----

    private JsonElement route(Req r) {
        String k = r.method + " " + r.path.replaceFirst("^api/app/", "");
        switch (k) {
            case "GET terminals/get-terminal": return terminal(r.user);
            case "GET versions/upgrade": return cat.get("upgrade").deepCopy();
            case "GET users/info": return userJson(need(r), r.q.get("imei"));
            case "POST members/register": return register(r.b);
            case "POST members/login": return login(r.b);
            case "GET members/get-mobile-code": return issueCode(r.q.get("mobile"), "mobile");
            case "GET members/get-email-code": return issueCode(r.q.get("email"), "email");
            case "GET users/logout": return logout(r);
            case "POST users/forgetpwd": return forgetPassword(r.b);
            case "POST members/change-pwd": return changePassword(need(r), r.b);
            case "POST members/deregister": return deregister(need(r), r.b);
            case "GET users/expiration-time": return obj("expires_in", Math.max(0, need(r).expiry - now()));
            case "GET member_details": return details(need(r));
            case "PUT member_details": store("member-details", r, r.b); return updateDetails(need(r), r.b);
            case "POST v4/users/upgrade": return upgrade(need(r), r.b);
            case "GET user-apps": return appList(need(r).apps, r.user);
            case "POST user-apps": return addApps(need(r), ids(r.b, "app_ids"));
            case "DELETE user-apps": return deleteApps(need(r), ids(r.b, "app_ids"));
            case "POST user-apps/compare-apps": return compare(r.arr, user(r));
            case "GET recommend-apps/recommend-apps": return appList(intList(cat, "recommend_app_ids"), user(r));
            case "GET recommend-apps/today-hot-apps": return appList(intList(cat, "hot_app_ids"), user(r));
            case "GET recommend-apps/everyone-apps": return everyone(user(r));
            case "GET recommend-apps/keyword": return search(r.q.get("keyword"), user(r));
            case "GET v2/apps": return groups(user(r));
            case "GET app-packages": return packageList(user(r), r.q);
            case "GET user-resources": return resources(need(r));
            case "GET ads": return r.q.containsKey("place") ? obj("items", ads(r.q.get("place"))) : ads(null);
            case "GET terminals/global-apps": return withSelect(cat.getAsJsonArray("global_apps"));
            case "GET apps/area-ips": return cat.get("area_ips").deepCopy();
            case "GET v2/prizes/share_info": return cat.get("share_info").deepCopy();
            case "GET members/jobs": return cat.get("jobs").deepCopy();
            case "GET members/interests": return withSelect(cat.getAsJsonArray("interests"));
            case "GET v4/industrys": return cat.get("industries").deepCopy();
            case "GET v4/enterprise_sizes": return cat.get("enterprise_sizes").deepCopy();
            case "GET members/provinces": return cat.get("provinces").deepCopy();
            case "GET os-types": return osTypes();
            case "POST card-types/getamount": return cardTypes(user(r), devs(r.b));
            case "POST user-orders/get-price": return obj("real_coin", coin(price(user(r), List.of(), devs(r.b), card(r.b))));
            case "POST user-orders": return createOrder(need(r), r.b);
            case "GET user-orders": return obj("items", orderList(need(r), r.q.get("pay_status")));
            case "GET pay-packages": return payPackages(r.q);
            case "POST pay/recharge": return createRecharge(need(r), r.b);
            case "GET pay/recharges": return rechargeList(need(r), r.q);
            case "GET messages": return messageList(need(r), r.q);
            case "GET messages/mark-as-read": return markAllRead(need(r));
            case "GET messages/unread-notification-count": return obj("count", unread(need(r)));
            case "POST v2/devices": return registerDevice(need(r), r.b);
            case "GET devices": return deviceList(need(r));
            case "GET devices/app-start-log": return store("app-start-log", r, obj("at", now()));
            case "POST files": return upload(r);
            case "POST app-upload-logs": return uploadLog(r);
            case "POST exception-logs": return store("exception-logs", r, required(r.b, "exception_mes"));
            case "POST feedbacks": return store("feedbacks", r, r.b.size() == 0 ? fail("feedback is empty") : r.b);
            case "POST connections/probe-results": return store("probe-results", r, r.arr);
            case "GET user-tasks/share-reward": return shareReward(need(r));
            case "GET users/invite-info": return inviteInfo(need(r));
            case "GET members/invited-record": return obj("items", need(r).invited.deepCopy());
            default: break;
        }
        Matcher m = ID_PATH.matcher(r.path);
        if (r.method.equals("GET") && m.matches()) {
            String id = m.group(2);
            switch (m.group(1)) {
                case "user-orders/payment": return payOrder(need(r), parseInt(id));
                case "pay/recharges": return rechargeState(need(r), parseInt(id));
                case "messages": return readMessage(need(r), parseInt(id));
                default: return probe(need(r), parseInt(id));
            }
        }
        // The stats host's events and the crash reports (both redirected here by the app's setting) are kept.
        if (r.method.equals("POST") && (r.path.startsWith("api/analytics/v1/") || r.path.isEmpty())) {
            reports.add(r.path + " " + new String(r.raw, StandardCharsets.UTF_8));
            return new JsonObject();
        }
        throw new Fail(404, 404, "not found: " + r.method + " /" + r.path, null);
    }

    /** The analytics events and crash reports received, in order. */
    public final List<String> reports = new ArrayList<>();

    /** Files under /static/: a picture in a colour of its own for an image, else the path's bytes. */
    private static byte[] staticFile(String path) throws IOException {
        if (!path.matches(".*\\.(png|jpe?g|gif|webp)$")) return ("stand-in file " + path).getBytes(StandardCharsets.UTF_8);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Member need(Req r) {
        if (r.user == null || r.user.gone) throw new Fail(200, TOKEN, "token invalid", null);
        return r.user;
    }

    private Member user(Req r) {
        return r.user == null || r.user.gone ? null : r.user;
    }

    private static <T> T fail(String reason) {
        throw new Fail(200, RULE, reason, null);
    }

    // ---- accounts ----

    private JsonObject issueCode(String target, String what) {
        if (blank(target)) fail(what + " is required");
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(target.trim(), code);
        return obj("sent_to", target.trim());
    }

    private void checkCode(String target, String code) {
        String last = target == null ? null : codes.get(target.trim());
        if (last == null || code == null || !last.equals(code.trim())) fail("verification code is wrong");
        codes.remove(target.trim());
    }

    private Member find(String account) {
        if (blank(account)) return null;
        String a = account.trim();
        return members.stream().filter(m -> !m.gone && (a.equals(m.mobile) || a.equalsIgnoreCase(String.valueOf(m.email))))
                .findFirst().orElse(null);
    }

    private JsonObject register(JsonObject b) {
        int type = i(b, "type", 1);
        String key = type == 2 ? "email" : "mobile", target = s(b, key), password = s(b, "password");
        JsonObject fields = new JsonObject();
        if (blank(target)) fields.add(key, arr(key + " is required"));
        else if (find(target) != null) fields.add(key, arr(key + " has already been taken"));
        if (blank(password)) fields.add("password", arr("password is required"));
        if (fields.size() > 0) {
            String first = fields.entrySet().iterator().next().getValue().getAsJsonArray().get(0).getAsString();
            throw new Fail(422, 422, first, obj("fields", fields));
        }
        checkCode(target, s(b, key + "_code"));
        Member m = new Member();
        m.id = members.size() + 1;
        m.type = type == 2 ? 2 : 1;
        m.password = password;
        if (m.type == 1) m.mobile = target.trim(); else m.email = target.trim();
        m.countryCode = s(b, "country_code");
        m.orgId = blank(s(b, "org_id")) ? s(cfg(), "org_id") : s(b, "org_id");
        members.add(m);
        String invite = s(b, "invite_code");
        Member inviter = members.stream().filter(x -> !x.gone && inviteCode(x).equals(invite)).findFirst().orElse(null);
        if (inviter != null && inviter != m) {
            int minutes = i(cfg(), "invite_reward_minutes", 0);
            inviter.expiry = Math.max(now(), inviter.expiry) + minutes * 60L;
            inviter.invited.add(obj("invited_user", obj("mobile", m.username()), "created_at", time(now()), "duration", minutes, "duration_unit", "1"));
        }
        JsonObject w = cat.getAsJsonObject("welcome_message");
        message(m, s(w, "title"), s(w, "content"));
        return obj("id", String.valueOf(m.id), "username", m.username());
    }

    private JsonObject login(JsonObject b) {
        Member m;
        String org = blank(s(b, "org_id")) ? s(cfg(), "org_id") : s(b, "org_id");
        if (i(b, "type", 0) == 5 || !blank(s(b, "openid")) || !blank(s(b, "access_token"))) {
            String openid = s(b, "openid");
            if (blank(openid) || blank(s(b, "access_token"))) fail("WeChat sign-in failed");
            m = members.stream().filter(x -> !x.gone && openid.equals(x.openid)).findFirst().orElse(null);
            if (m == null) {
                m = new Member();
                m.id = members.size() + 1;
                m.type = 3;
                m.openid = openid;
                m.orgId = org;
                members.add(m);
            }
        } else {
            String mobile = s(b, "mobile"), email = blank(s(b, "email")) ? s(b, "account") : s(b, "email");
            String target = blank(mobile) ? email : mobile;
            if (blank(target)) fail("account is required");
            m = find(target);
            String code = s(b, blank(mobile) ? "email_code" : "mobile_code");
            if (!blank(code)) {
                if (m == null) fail("account not found");
                checkCode(target, code);
            } else if (m == null || m.password == null || !m.password.equals(s(b, "password"))) {
                fail("wrong account or password");
            }
        }
        String token = hex(16);
        tokens.put(token, m);
        JsonObject info = b.has("device_info") && b.get("device_info").isJsonObject() ? b.getAsJsonObject("device_info") : new JsonObject();
        return obj("token", token, "user", userJson(m, s(info, "imei")));
    }

    private JsonObject logout(Req r) {
        tokens.values().removeIf(m -> m == r.user);
        return new JsonObject();
    }

    private void setPassword(Member m, JsonObject b) {
        String p = s(b, "new_password");
        if (blank(p)) fail("new password is required");
        if (!p.equals(s(b, "confirm_password"))) fail("the two passwords differ");
        m.password = p;
        tokens.values().removeIf(x -> x == m);
    }

    private JsonObject forgetPassword(JsonObject b) {
        String mobile = s(b, "mobile");
        if (blank(mobile)) fail("mobile is required");
        Member m = find(mobile);
        if (m == null) fail("account not found");
        checkCode(mobile, s(b, "mobile_code"));
        setPassword(m, b);
        return new JsonObject();
    }

    private JsonObject changePassword(Member m, JsonObject b) {
        boolean byMail = blank(s(b, "mobile_code"));
        checkCode(byMail ? m.email : m.mobile, s(b, byMail ? "email_code" : "mobile_code"));
        setPassword(m, b);
        return new JsonObject();
    }

    private JsonObject deregister(Member m, JsonObject b) {
        if (m.type == 3) fail("this account cannot be deregistered");
        String code = blank(s(b, "mobile_code")) ? blank(s(b, "email_code")) ? s(b, "code") : s(b, "email_code") : s(b, "mobile_code");
        checkCode(m.username(), code);
        m.gone = true;
        m.details.addProperty("deregister_reason", s(b, "reason"));
        tokens.values().removeIf(x -> x == m);
        return new JsonObject();
    }

    private JsonObject userJson(Member m, String imei) {
        Device d = devices.stream().filter(x -> x.m == m && !blank(imei) && imei.equals(s(x.info, "imei"))).findFirst().orElse(null);
        int limit = i(cfg(), "app_limits", 10);
        return obj("id", m.id, "username", m.username(), "mobile", m.mobile, "email", m.email, "country_code", m.countryCode,
                "type", m.type, "nickname", s(m.details, "nickname"), "authCodeId", d == null ? "0" : String.valueOf(d.id),
                "expired_time", Math.max(0, m.expiry - now()), "user_resource", obj("coin", coin(m.coin), "expired_at", expiredAt(m)),
                "appOwnNum", m.apps.size(), "appLastNum", Math.max(0, limit - m.apps.size()),
                "isDelResource", m.packs.isEmpty() && m.devs.isEmpty() ? 1 : 0,
                "isGuildFinished", m.details.has("job_ids") && m.details.has("interest_ids"),
                "applyStatus", m.applyStatus, "isPersonal", true,
                "org", obj("id", m.orgId, "default_dns", s(cfg(), "default_dns")), "org_id", m.orgId, "invite_code", inviteCode(m));
    }

    private static String expiredAt(Member m) {
        return m.expiry > now() ? time(m.expiry) : "";
    }

    private static String inviteCode(Member m) {
        return "Q" + (100000 + m.id);
    }

    private JsonObject details(Member m) {
        JsonObject d = m.details.deepCopy();
        d.remove("deregister_reason");
        for (JsonElement p : cat.getAsJsonArray("provinces")) {
            JsonObject po = p.getAsJsonObject();
            if (i(po, "id", -1) == i(d, "province_id", -2)) d.addProperty("province", s(po, "name"));
            for (JsonElement c : po.getAsJsonArray("children"))
                if (i(c.getAsJsonObject(), "id", -1) == i(d, "city_id", -2)) d.addProperty("city", s(c.getAsJsonObject(), "name"));
        }
        return d;
    }

    private JsonObject updateDetails(Member m, JsonObject b) {
        JsonObject d = m.details;
        for (String k : new String[]{"sex", "birthday", "nickname"}) if (!blank(s(b, k))) d.addProperty(k, s(b, k));
        if (d.has("sex")) d.addProperty("sex", i(d, "sex", 0));
        int city = i(b, "city_id", 0);
        if (city > 0) {
            int province = 0;
            for (JsonElement p : cat.getAsJsonArray("provinces"))
                for (JsonElement c : p.getAsJsonObject().getAsJsonArray("children"))
                    if (i(c.getAsJsonObject(), "id", -1) == city) province = i(p.getAsJsonObject(), "id", 0);
            if (province == 0) fail("unknown city");
            d.addProperty("city_id", city);
            d.addProperty("province_id", province);
        }
        setIds(d, b, "job_ids", "jobs");
        setIds(d, b, "interest_ids", "interests");
        return new JsonObject();
    }

    private void setIds(JsonObject d, JsonObject b, String key, String list) {
        if (!b.has(key) || b.get(key).isJsonNull()) return;
        JsonArray out = new JsonArray();
        for (int id : ids(b, key)) {
            if (byId(cat.getAsJsonArray(list), "id", id) == null) fail("unknown " + list + " id " + id);
            out.add(id);
        }
        d.add(key, out);
    }

    private JsonObject upgrade(Member m, JsonObject b) {
        if (m.applyStatus) fail("an application is already under review");
        for (String k : new String[]{"company", "company_email", "industry_id", "enterprise_size_id"}) required(b, k);
        if (!s(b, "company_email").contains("@")) fail("company e-mail is not valid");
        int ind = i(b, "industry_id", -1);
        boolean found = false;
        for (JsonElement e : cat.getAsJsonArray("industries")) {
            found |= i(e.getAsJsonObject(), "id", -2) == ind || byId(e.getAsJsonObject().getAsJsonArray("children"), "id", ind) != null;
        }
        if (!found) fail("unknown industry");
        if (byId(cat.getAsJsonArray("enterprise_sizes"), "id", i(b, "enterprise_size_id", -1)) == null) fail("unknown enterprise size");
        m.enterprise = b.deepCopy();
        m.applyStatus = true;
        return obj("apply_status", 1);
    }

    // ---- apps ----

    private JsonObject app(int id) {
        return byId(cat.getAsJsonArray("apps"), "id", id);
    }

    private JsonObject appJson(JsonObject a, Member m) {
        JsonObject o = a.deepCopy();
        o.addProperty("is_my_app", m != null && m.apps.contains(i(a, "id", 0)));
        o.addProperty("is_select", false);
        return o;
    }

    private JsonArray appList(Iterable<Integer> ids, Member m) {
        JsonArray out = new JsonArray();
        for (int id : ids) {
            JsonObject a = app(id);
            if (a != null) out.add(appJson(a, m));
        }
        return out;
    }

    private JsonObject addApps(Member m, List<Integer> ids) {
        if (ids.isEmpty()) fail("no app chosen");
        Set<Integer> fresh = new LinkedHashSet<>();
        for (int id : ids) {
            if (app(id) == null) fail("unknown app " + id);
            if (!m.apps.contains(id)) fresh.add(id);
        }
        if (m.apps.size() + fresh.size() > i(cfg(), "app_limits", 10)) fail("app limit reached");
        m.apps.addAll(fresh);
        return obj("app_ids", gson.toJsonTree(m.apps));
    }

    private JsonObject deleteApps(Member m, List<Integer> ids) {
        if (ids.isEmpty()) fail("no app chosen");
        m.apps.removeAll(ids);
        return obj("app_ids", gson.toJsonTree(m.apps));
    }

    private JsonArray compare(JsonArray posted, Member m) {
        Set<String> codesPosted = new LinkedHashSet<>();
        for (JsonElement e : posted) if (e.isJsonObject() && !blank(s(e.getAsJsonObject(), "feature_code"))) codesPosted.add(s(e.getAsJsonObject(), "feature_code").trim());
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            Set<String> own = new LinkedHashSet<>(List.of(s(a, "feature_code").split(",")));
            own.add(s(a, "package_name"));
            own.remove("");
            if (own.stream().anyMatch(codesPosted::contains)) out.add(appJson(a, m));
        }
        return out;
    }

    private JsonArray everyone(Member me) {
        Map<Integer, Integer> count = new LinkedHashMap<>();
        for (JsonElement e : cat.getAsJsonArray("apps")) count.put(i(e.getAsJsonObject(), "id", 0), 0);
        for (Member m : members) if (!m.gone) for (int id : m.apps) count.merge(id, 1, Integer::sum);
        List<Integer> ids = new ArrayList<>(count.keySet());
        ids.sort((x, y) -> count.get(y) - count.get(x));
        return appList(ids, me);
    }

    private JsonArray search(String keyword, Member m) {
        JsonArray out = new JsonArray();
        if (blank(keyword)) return out;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : cat.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            if ((s(a, "name") + " " + s(a, "intro")).toLowerCase(Locale.ROOT).contains(k)) out.add(appJson(a, m));
        }
        return out;
    }

    private JsonArray groups(Member m) {
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("app_groups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.add("apps", appList(intList(g, "app_ids"), m));
            g.remove("app_ids");
            out.add(g);
        }
        return out;
    }

    private JsonObject terminal(Member m) {
        JsonObject t = cat.getAsJsonObject("terminal").deepCopy();
        t.add("recommend_apps", appList(intList(cat, "recommend_app_ids"), m));
        return t;
    }

    private JsonObject packageList(Member m, Map<String, String> q) {
        JsonArray all = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("packages")) all.add(packageJson(e.getAsJsonObject(), m));
        JsonObject out = page(all, q);
        out.addProperty("app_limits", i(cfg(), "app_limits", 10));
        return out;
    }

    private JsonObject packageJson(JsonObject p, Member m) {
        JsonObject o = p.deepCopy();
        JsonArray apps = new JsonArray();
        for (int id : intList(p, "app_ids")) {
            JsonObject a = app(id);
            if (a == null) continue;
            JsonObject x = new JsonObject();
            for (String k : new String[]{"id", "name", "logo", "intro"}) x.add(k, a.get(k));
            apps.add(x);
        }
        o.remove("app_ids");
        o.add("apps", apps);
        o.addProperty("is_bought", m != null && m.packs.contains(i(p, "id", 0)) ? "1" : "0");
        return o;
    }

    private JsonObject resources(Member m) {
        JsonArray items = new JsonArray(), packs = new JsonArray();
        for (int id : m.packs) packs.add(packRef(id));
        if (!m.packs.isEmpty() || !m.devs.isEmpty()) items.add(obj("app_packages", packs, "os_types", osList(m.devs), "expired_at", expiredAt(m)));
        return obj("items", items);
    }

    private JsonObject packRef(int id) {
        JsonObject p = byId(cat.getAsJsonArray("packages"), "id", id);
        return obj("id", id, "title", s(p, "title"), "pic", s(p, "pic"));
    }

    private JsonArray osList(Map<Integer, Integer> devs) {
        JsonArray out = new JsonArray();
        devs.forEach((type, num) -> out.add(obj("type", type, "name", s(byId(cat.getAsJsonArray("os_types"), "type", type), "name"), "num", num)));
        return out;
    }

    private JsonArray ads(String place) {
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("ads"))
            if (place == null || String.valueOf(i(e.getAsJsonObject(), "place_id", -1)).equals(place.trim())) out.add(e.deepCopy());
        return out;
    }

    private JsonArray withSelect(JsonArray list) {
        JsonArray out = list.deepCopy();
        for (JsonElement e : out) e.getAsJsonObject().addProperty("is_select", false);
        return out;
    }

    // ---- prices and orders ----

    private JsonObject osTypes() {
        JsonArray items = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("os_types")) {
            if (e.getAsJsonObject().has("buy") && !e.getAsJsonObject().get("buy").getAsBoolean()) continue;
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("num", 0);
            o.addProperty("price", devicePrice(i(o, "type", 0)));
            items.add(o);
        }
        return obj("items", items);
    }

    private double devicePrice(int type) {
        JsonObject p = cat.getAsJsonObject("device_prices");
        return p.has(String.valueOf(type)) ? p.get(String.valueOf(type)).getAsDouble() : 0;
    }

    private double devCost(Map<Integer, Integer> devs) {
        return devs.entrySet().stream().mapToDouble(e -> devicePrice(e.getKey()) * e.getValue()).sum();
    }

    private Map<Integer, Integer> devs(JsonObject b) {
        Map<Integer, Integer> out = new TreeMap<>();
        if (b.has("os_types") && b.get("os_types").isJsonArray())
            for (JsonElement e : b.getAsJsonArray("os_types")) {
                int type = i(e.getAsJsonObject(), "type", 0), num = i(e.getAsJsonObject(), "num", 0);
                if (num < 0 || byId(cat.getAsJsonArray("os_types"), "type", type) == null) fail("unknown device type " + type);
                if (num > 0) out.merge(type, num, Integer::sum);
            }
        return out;
    }

    private JsonObject card(JsonObject b) {
        int id = i(b, "card_type_id", 0);
        if (id <= 0) return null;
        JsonObject c = byId(cat.getAsJsonArray("card_types"), "id", id);
        return c == null ? fail("unknown card type " + id) : c;
    }

    /** Packages cost their price; a card buys months for the user's devices plus the new ones; new devices alone run to the current expiry. */
    private double price(Member m, Iterable<Integer> packs, Map<Integer, Integer> devs, JsonObject card) {
        double total = 0;
        for (int id : packs) total += Double.parseDouble(s(byId(cat.getAsJsonArray("packages"), "id", id), "price"));
        if (card != null) {
            total += i(card, "coin", 0) + (devCost(m == null ? Map.of() : m.devs) + devCost(devs)) * i(card, "months", 1);
        } else if (!devs.isEmpty()) {
            long left = m == null ? 0 : Math.max(0, m.expiry - now());
            total += devCost(devs) * Math.max(1, (left + MONTH - 1) / MONTH);
        }
        return total;
    }

    private JsonObject cardTypes(Member m, Map<Integer, Integer> devs) {
        JsonArray items = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("card_types")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("is_select", false);
            c.add("amount", obj("real_coin", coin(price(m, List.of(), devs, e.getAsJsonObject()))));
            items.add(c);
        }
        return obj("items", items);
    }

    private JsonObject createOrder(Member m, JsonObject b) {
        Order o = new Order();
        for (int id : ids(b, "app_packages")) {
            JsonObject p = byId(cat.getAsJsonArray("packages"), "id", id);
            if (p == null) fail("unknown package " + id);
            if (m.packs.contains(id)) fail("package already bought: " + s(p, "title"));
            o.packs.add(id);
        }
        o.devs.putAll(devs(b));
        o.devs.forEach((type, num) -> {
            String limit = s(byId(cat.getAsJsonArray("os_types"), "type", type), "up_limit");
            if (!blank(limit) && m.devs.getOrDefault(type, 0) + num > Integer.parseInt(limit)) fail("device limit reached");
        });
        o.card = card(b);
        if (o.packs.isEmpty() && o.devs.isEmpty() && o.card == null) fail("nothing to buy");
        o.id = ++seq;
        o.m = m;
        o.type = i(b, "type", 0);
        o.no = "QB" + System.currentTimeMillis() + o.id;
        o.coin = price(m, o.packs, o.devs, o.card);
        o.created = o.updated = now();
        o.expires = o.created + i(cfg(), "order_minutes", 30) * 60L;
        orders.add(o);
        return orderJson(o);
    }

    private JsonObject orderJson(Order o) {
        if (o.payStatus == 1 && now() > o.expires) o.status = 2;
        JsonArray packs = new JsonArray();
        for (int id : o.packs) packs.add(packRef(id));
        return obj("id", o.id, "orderNo", o.no, "createdAt", time(o.created), "updatedAt", time(o.updated),
                "expiredAt", time(o.expires), "realCoin", o.coin, "type", o.type, "status", o.status, "payStatus", o.payStatus,
                "detail", obj("appPackage", packs, "os_types", osList(o.devs), "card_types", o.card == null ? null : o.card.deepCopy()));
    }

    private JsonArray orderList(Member m, String payStatus) {
        JsonArray out = new JsonArray();
        for (int k = orders.size() - 1; k >= 0; k--) {
            Order o = orders.get(k);
            if (o.m == m && (blank(payStatus) || String.valueOf(o.payStatus).equals(payStatus))) out.add(orderJson(o));
        }
        return out;
    }

    private JsonObject payOrder(Member m, int id) {
        Order o = orders.stream().filter(x -> x.id == id && x.m == m).findFirst().orElse(null);
        if (o == null) fail("order not found");
        if (o.payStatus == 2) fail("order already paid");
        if (now() > o.expires) {
            o.status = 2;
            fail("order expired");
        }
        if (m.coin < o.coin) fail("not enough coins");
        m.coin -= o.coin;
        m.packs.addAll(o.packs);
        o.devs.forEach((type, num) -> m.devs.merge(type, num, Integer::sum));
        if (o.card != null) m.expiry = Math.max(now(), m.expiry) + i(o.card, "months", 1) * MONTH;
        o.payStatus = 2;
        o.updated = now();
        message(m, "Order paid", o.no + ": " + coin(o.coin) + " coins");
        return obj("id", o.id, "sum_coin", o.coin, "coin", coin(m.coin));
    }

    // ---- recharges ----

    private JsonObject payPackages(Map<String, String> q) {
        String type = blank(q.get("type")) ? "1" : q.get("type").trim();
        boolean contracts = !"0".equals(q.get("is_show_contract"));
        JsonArray items = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("pay_packages")) {
            JsonObject p = e.getAsJsonObject();
            if (String.valueOf(i(p, "type", 1)).equals(type) && (contracts || i(p, "is_circle_recharge", 0) == 0)) {
                JsonObject o = p.deepCopy();
                o.addProperty("select", false);
                items.add(o);
            }
        }
        return page(items, q);
    }

    private JsonObject createRecharge(Member m, JsonObject b) {
        int payType = i(b, "pay_type", 0);
        if (payType != 1 && payType != 2 && payType != 6) fail("unsupported pay type");
        JsonObject pkg = byId(cat.getAsJsonArray("pay_packages"), "id", i(b, "pay_package_id", -1));
        if (pkg == null) fail("pay package not found");
        Recharge r = new Recharge();
        r.id = ++seq;
        r.m = m;
        r.pkg = pkg;
        r.payType = payType;
        r.created = now();
        r.tradeNo = "RC" + System.currentTimeMillis() + r.id;
        recharges.add(r);
        JsonObject out = obj("id", r.id);
        String money = s(pkg, payType == 6 ? "dollar_money" : "money");
        if (payType == 1) {
            out.add("aliConfig", obj("order_str", "out_trade_no=" + r.tradeNo + "&total_amount=" + money + "&subject=" + s(pkg, "name")));
        } else if (payType == 2) {
            String nonce = hex(8), stamp = String.valueOf(now());
            out.add("wxchatConfig", obj("appid", s(cfg(), "wx_appid"), "partnerid", s(cfg(), "wx_partnerid"), "prepayid", r.tradeNo,
                    "packageValue", "Sign=WXPay", "noncestr", nonce, "timestamp", stamp,
                    "sign", sha(s(cfg(), "wx_appid") + nonce + r.tradeNo + stamp + money)));
        } else {
            out.add("paypalConfig", obj("orderId", r.tradeNo));
        }
        return out;
    }

    private JsonObject rechargeList(Member m, Map<String, String> q) {
        JsonArray items = new JsonArray();
        for (int k = recharges.size() - 1; k >= 0; k--) {
            Recharge r = recharges.get(k);
            if (r.m != m) continue;
            items.add(obj("id", r.id, "createAt", time(r.created), "payPackageName", s(r.pkg, "name"),
                    "rechargeMoney", r.pkg.get(r.payType == 6 ? "dollar_money" : "money"), "payType", r.payType,
                    "payTimeAt", r.paidAt == 0 ? "" : time(r.paidAt), "tradeNo", r.tradeNo, "status", r.paidAt == 0 ? 0 : 1));
        }
        return page(items, q);
    }

    private JsonObject rechargeState(Member m, int id) {
        Recharge r = recharges.stream().filter(x -> x.id == id && x.m == m).findFirst().orElse(null);
        if (r == null) fail("recharge not found");
        return obj("id", r.id, "pay_status", r.paidAt == 0 ? 1 : 2,
                "sum_coin", r.paidAt != 0 && i(r.pkg, "type", 1) == 2 ? i(r.pkg, "equal_coin", 0) : 0.0);
    }

    private JsonObject shareReward(Member m) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        if (day.equals(m.shareDay)) fail("share reward already claimed today");
        m.shareDay = day;
        int minutes = i(cfg(), "share_reward_minutes", 0);
        m.expiry = Math.max(now(), m.expiry) + minutes * 60L;
        return obj("minutes", minutes);
    }

    private JsonObject inviteInfo(Member m) {
        return obj("invite_code", inviteCode(m), "invite_url", baseUrl() + "h5/invite?code=" + inviteCode(m), "invited_count", m.invited.size());
    }

    // ---- messages ----

    private Msg message(Member m, String title, String content) {
        Msg g = new Msg();
        g.id = ++seq;
        g.m = m;
        g.title = title;
        g.content = content;
        g.created = now();
        messages.add(g);
        return g;
    }

    private JsonObject msgJson(Msg g) {
        return obj("id", String.valueOf(g.id), "type", g.type, "is_read", g.read ? 1 : 0, "created_at", time(g.created),
                "message", obj("title", g.title, "content", g.content, "url", g.url));
    }

    private JsonObject messageList(Member m, Map<String, String> q) {
        JsonArray items = new JsonArray();
        for (int k = messages.size() - 1; k >= 0; k--) if (messages.get(k).m == m) items.add(msgJson(messages.get(k)));
        return page(items, q);
    }

    private JsonObject readMessage(Member m, int id) {
        Msg g = messages.stream().filter(x -> x.id == id && x.m == m).findFirst().orElse(null);
        if (g == null) fail("message not found");
        g.read = true;
        return msgJson(g);
    }

    private JsonObject markAllRead(Member m) {
        int n = 0;
        for (Msg g : messages) if (g.m == m && !g.read) {
            g.read = true;
            n++;
        }
        return obj("updated", n);
    }

    private int unread(Member m) {
        return (int) messages.stream().filter(g -> g.m == m && !g.read).count();
    }

    // ---- devices, probe, uploads, logs ----

    private JsonObject registerDevice(Member m, JsonObject b) {
        String imei = s(b, "imei");
        Device d = blank(imei) ? null : devices.stream().filter(x -> x.m == m && imei.equals(s(x.info, "imei"))).findFirst().orElse(null);
        if (d == null) {
            d = new Device();
            d.id = ++seq;
            d.m = m;
            d.created = now();
            devices.add(d);
        }
        d.info = b.deepCopy();
        return obj("id", d.id);
    }

    private JsonArray deviceList(Member m) {
        JsonArray out = new JsonArray();
        for (Device d : devices) {
            if (d.m != m) continue;
            out.add(obj("id", d.id, "deviceModel", s(d.info, "device_model"), "deviceName", s(d.info, "device_name"),
                    "osType", i(d.info, "os_type", 1), "imei", s(d.info, "imei"), "createdAt", time(d.created)));
        }
        return out;
    }

    private JsonObject probe(Member m, int deviceId) {
        boolean mine = devices.stream().anyMatch(d -> d.id == deviceId && d.m == m);
        JsonArray items = new JsonArray();
        if (mine) items.add(cfg().get("probe").deepCopy());
        return obj("status", mine ? 1 : 0, "device_id", deviceId, "upload_url", baseUrl() + "api/app/connections/probe-results", "items", items);
    }

    private JsonObject upload(Req r) {
        int at = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/") || at < 0) fail("multipart body expected");
        String boundary = "--" + r.contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(r.raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!fn.find()) continue;
            String body = part.substring(head + 4);
            if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
            String path = "uploads/" + (++seq) + "/" + fn.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(path, body.getBytes(StandardCharsets.ISO_8859_1));
            return obj("file_path", path, "size", files.get(path).length);
        }
        return fail("no file in the upload");
    }

    private JsonObject uploadLog(Req r) {
        String path = s(r.b, "path");
        if (blank(path) || !files.containsKey(path)) fail("uploaded file not found");
        return store("app-upload-logs", r, r.b);
    }

    private JsonObject store(String kind, Req r, JsonElement what) {
        records.computeIfAbsent(kind, x -> new JsonArray()).add(obj("user_id", r.user == null ? 0 : r.user.id,
                "data", what == null ? null : what.deepCopy(), "at", time(now())));
        return obj("count", records.get(kind).size());
    }

    // ---- small helpers ----

    private JsonObject cfg() {
        return cat.getAsJsonObject("config");
    }

    private static JsonObject required(JsonObject b, String key) {
        if (blank(s(b, key))) fail(key + " is required");
        return b;
    }

    private JsonObject page(JsonArray all, Map<String, String> q) {
        int page = Math.max(1, (int) Math.min(Integer.MAX_VALUE, parseLong(q.get("page"), 1)));
        String pp = q.containsKey("per_page") ? q.get("per_page") : q.get("page_size");
        int per = (int) Math.max(1, Math.min(Integer.MAX_VALUE, parseLong(pp, 10)));
        JsonArray items = new JsonArray();
        long from = (long) (page - 1) * per;
        for (long k = from; k < all.size() && k < from + per; k++) items.add(all.get((int) k));
        return obj("items", items, "total", all.size(), "page", page, "per_page", per);
    }

    private static long parseLong(String v, long def) {
        try {
            return blank(v) ? def : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int parseInt(String v) {
        long n = parseLong(v, -1);
        return n > Integer.MAX_VALUE ? -1 : (int) n;
    }

    private static JsonObject byId(JsonArray list, String key, int id) {
        if (list != null) for (JsonElement e : list) if (i(e.getAsJsonObject(), key, Integer.MIN_VALUE) == id) return e.getAsJsonObject();
        return null;
    }

    private static List<Integer> intList(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsInt());
        return out;
    }

    /** An id list sent as an array, a single number or a comma-separated string. */
    private static List<Integer> ids(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return out;
        Iterable<JsonElement> items = e.isJsonArray() ? e.getAsJsonArray() : List.of(e);
        for (JsonElement x : items)
            for (String part : x.getAsString().split(","))
                if (!part.isBlank()) out.add((int) parseLong(part, 0));
        return out;
    }

    private static String s(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int i(JsonObject o, String key, int def) {
        return (int) parseLong(s(o, key), def);
    }

    private static boolean blank(String v) {
        return v == null || v.isBlank();
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray arr(String v) {
        JsonArray a = new JsonArray();
        a.add(v);
        return a;
    }

    private static String coin(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(seconds * 1000));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha(String text) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
