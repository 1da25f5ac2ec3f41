// Stand-in for the app's own server and for its payment gateway, which can't be had here. It runs
// on loopback with the JDK's HTTP server, keeps its own state (users, plans, channels, streams,
// devices, app settings) loaded from stubs/data/stub-data.json, and computes every answer from that
// state and the request. It serves the files in stubs/data/static/ (the QR image that its
// settings name). The gateway is a billing service and is not rebuilt: it records checkouts
// and answers unpaid until a test's own call completes or fails a transaction.
package com.fenvevia.webseries.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int DEFAULT_PORT = 8095;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    static class User { int id; String name, email, password, token; int plan_id; long start_ms, expire_ms; }
    static class Plan { int id; String title; double price; int duration; int tier; }
    static class Stream { int id; String title, source_type, source_url, headers_json; }
    static class Channel { int id; String name, group_title, logo_url; int plan_tier; List<Stream> streams; }
    static class Device { int id, user_id; String device_uid, device_name, platform, app_version, status, last_seen; }
    static class Data {
        String iptv_menu_visibility; int max_active_devices;
        Map<String, String> settings; List<Plan> plans; List<User> users; List<Channel> channels; List<Device> devices;
    }

    /** A QR payment submission as the server stored it. */
    public static class QrSubmission {
        public int userId, planId;
        public String reference, infos, fileName, status = "pending";
        public byte[] file;
    }

    /** A gateway checkout, keyed by the app's request id. */
    public static class Checkout {
        public String requestId, amount, state = "PENDING", orderId = "";
        public int userId, planId;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final List<QrSubmission> qrSubmissions = new ArrayList<>();
    private final Map<String, Checkout> checkouts = new LinkedHashMap<>();
    private final HttpServer http;
    private final String base;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{server}", base);
            data = gson.fromJson(json, Data.class);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The app's server setting for this stand-in. */
    public String apiUrl() {
        return base + "/api/";
    }

    // ── In-process calls for tests ──────────────────────────────────────────

    public synchronized void subscribe(int userId, int planId) {
        User user = user(userId);
        Plan plan = plan(planId);
        user.plan_id = planId;
        user.start_ms = System.currentTimeMillis();
        user.expire_ms = user.start_ms + plan.duration * DAY_MS;
    }

    public synchronized void completeTransaction(String requestId) {
        Checkout checkout = checkouts.get(requestId);
        checkout.state = "COMPLETED";
        checkout.orderId = "order_" + requestId;
        subscribe(checkout.userId, checkout.planId);
    }

    public synchronized void failTransaction(String requestId) {
        checkouts.get(requestId).state = "FAILED";
    }

    public synchronized void setIptvMenuVisibility(String visibility) {
        data.iptv_menu_visibility = visibility;
    }

    public synchronized List<QrSubmission> qrSubmissions() {
        return new ArrayList<>(qrSubmissions);
    }

    public synchronized List<Checkout> checkouts() {
        return new ArrayList<>(checkouts.values());
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            InputStream file = path.matches("/static/[\\w-]+\\.\\w+") ? StubServer.class.getResourceAsStream(path) : null;
            if (file != null) {
                try (file) {
                    send(ex, 200, file.readAllBytes(), URLConnection.guessContentTypeFromName(path));
                }
                return;
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Object answer;
            int status = 200;
            synchronized (this) {
                Matcher m;
                if ((m = Pattern.compile("/api/check/(\\d+)/(-?\\d+)").matcher(path)).matches()) {
                    answer = check(Integer.parseInt(m.group(2)));
                } else if (path.equals("/api/user/login")) {
                    answer = login(parseForm(new String(body, StandardCharsets.UTF_8)));
                } else if (path.equals("/api/plans")) {
                    answer = data.plans;
                } else if (path.equals("/api/devices")) {
                    answer = devices(session(query));
                } else if (path.equals("/api/devices/remove")) {
                    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    answer = removeDevice(session(form), parseInt(form.get("device")));
                } else if (path.equals("/api/iptv/channels")) {
                    JsonObject res = channels(session(query));
                    status = res.get("code").getAsInt();
                    answer = res;
                } else if ((m = Pattern.compile("/api/iptv/channels/(\\d+)/streams").matcher(path)).matches()) {
                    JsonObject res = streams(session(query), Integer.parseInt(m.group(1)));
                    status = res.get("code").getAsInt();
                    answer = res;
                } else if (path.equals("/api/subscription/qr")) {
                    answer = submitQr(parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
                } else if (path.equals("/api/config/multigateway.json")) {
                    Map<String, String> cfg = new LinkedHashMap<>();
                    cfg.put("pay_url", base + "/gateway/pay");
                    cfg.put("transaction_check_url", base + "/gateway/status");
                    cfg.put("callback_url", base + "/gateway/status");
                    answer = cfg;
                } else if (path.equals("/gateway/pay")) {
                    answer = checkout(query);
                } else if (path.equals("/gateway/status")) {
                    answer = transactionStatus(query.get("transactionId"));
                } else {
                    status = 404;
                    answer = apiResponse(404, "Not found", new LinkedHashMap<>());
                }
            }
            send(ex, status, answer instanceof String ? (String) answer : gson.toJson(answer),
                    answer instanceof String ? "text/html" : "application/json");
        } catch (Exception e) {
            send(ex, 500, "{\"code\":500,\"message\":\"" + e + "\"}", "application/json");
        }
    }

    private static void send(HttpExchange ex, int status, String text, String type) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ── Answers ─────────────────────────────────────────────────────────────

    private Map<String, Object> check(int userId) {
        Map<String, String> values = new LinkedHashMap<>(data.settings);
        User user = userOrNull(userId);
        boolean subscribed = user != null && tierOf(user) > 0;
        values.put("subscription", subscribed ? "TRUE" : "FALSE");
        values.put("subscription_ticket", subscribed ? ticket(user) : "");
        if (subscribed) {
            Plan plan = plan(user.plan_id);
            values.put("subscription_plan_id", String.valueOf(plan.id));
            values.put("subscription_plan_name", plan.title);
            values.put("subscription_plan_price", String.valueOf(plan.price));
            values.put("subscription_plan_duration", String.valueOf(plan.duration));
            values.put("subscription_start", String.valueOf(user.start_ms / 1000));
            values.put("subscription_expire", String.valueOf(user.expire_ms / 1000));
        }
        return apiResponse(200, "", values);
    }

    private Map<String, Object> login(Map<String, String> form) {
        for (User user : data.users) {
            if (user.email.equalsIgnoreCase(form.getOrDefault("email", "")) && user.password.equals(form.get("password"))) {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("id", String.valueOf(user.id));
                values.put("name", user.name);
                values.put("token", user.token);
                boolean subscribed = tierOf(user) > 0;
                values.put("subscription", subscribed ? "TRUE" : "FALSE");
                values.put("subscription_ticket", subscribed ? ticket(user) : "");
                return apiResponse(200, "Welcome " + user.name, values);
            }
        }
        return apiResponse(401, "Wrong email or password", new LinkedHashMap<>());
    }

    private Map<String, Object> devices(User user) {
        if (user == null) {
            return apiResponse(403, "Session expired, please sign in again", new LinkedHashMap<>());
        }
        List<Device> mine = new ArrayList<>();
        int active = 0;
        for (Device device : data.devices) {
            if (device.user_id == user.id) {
                mine.add(device);
                if ("active".equals(device.status)) active++;
            }
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("max_active_devices", String.valueOf(data.max_active_devices));
        values.put("active_devices", String.valueOf(active));
        values.put("devices_json", gson.toJson(mine));
        return apiResponse(200, "", values);
    }

    private Map<String, Object> removeDevice(User user, int deviceId) {
        if (user == null) {
            return apiResponse(403, "Session expired, please sign in again", new LinkedHashMap<>());
        }
        for (Device device : data.devices) {
            if (device.id == deviceId && device.user_id == user.id && "active".equals(device.status)) {
                device.status = "removed";
                return apiResponse(200, device.device_name + " removed", new LinkedHashMap<>());
            }
        }
        return apiResponse(404, "Device not found", new LinkedHashMap<>());
    }

    private JsonObject channels(User user) {
        int tier = user == null ? 0 : tierOf(user);
        JsonObject res = new JsonObject();
        Plan lowest = planForTier(lowestChannelTier());
        if (user == null) {
            res.addProperty("code", 403);
            res.addProperty("access_allowed", false);
            res.addProperty("access_message", "Sign in and subscribe to watch IPTV channels.");
            requiredPack(res, lowest);
            return res;
        }
        List<JsonObject> items = new ArrayList<>();
        boolean anyOpen = false;
        for (Channel channel : data.channels) {
            JsonObject item = channelJson(channel);
            boolean locked = channel.plan_tier > tier;
            anyOpen |= !locked;
            item.addProperty("is_locked", locked);
            items.add(item);
        }
        res.addProperty("code", 200);
        res.addProperty("access_allowed", anyOpen);
        res.addProperty("menu_visibility", data.iptv_menu_visibility);
        res.addProperty("is_premium_user", tier > 0);
        if (!anyOpen) {
            res.addProperty("access_message", "Subscribe to a plan to watch IPTV channels.");
            requiredPack(res, lowest);
        }
        res.add("items", gson.toJsonTree(items));
        return res;
    }

    private JsonObject streams(User user, int channelId) {
        int tier = user == null ? 0 : tierOf(user);
        JsonObject res = new JsonObject();
        Channel channel = null;
        for (Channel c : data.channels) {
            if (c.id == channelId) channel = c;
        }
        if (channel == null) {
            res.addProperty("code", 404);
            res.addProperty("message", "Channel not found");
            return res;
        }
        res.add("channel", channelJson(channel));
        if (channel.plan_tier > tier) {
            Plan plan = planForTier(channel.plan_tier);
            res.addProperty("code", 403);
            res.addProperty("access_allowed", false);
            res.addProperty("access_message", channel.name + " needs the " + plan.title + " plan.");
            requiredPack(res, plan);
            return res;
        }
        List<JsonObject> items = new ArrayList<>();
        for (Stream stream : channel.streams) {
            JsonObject item = gson.toJsonTree(stream).getAsJsonObject();
            item.addProperty("has_headers", stream.headers_json != null && !stream.headers_json.isEmpty());
            item.addProperty("has_drm", false);
            items.add(item);
        }
        res.addProperty("code", 200);
        res.addProperty("access_allowed", true);
        res.addProperty("is_premium_user", true);
        res.add("items", gson.toJsonTree(items));
        return res;
    }

    private Map<String, Object> submitQr(Map<String, Object> parts) {
        User user = session(parts.get("user") + "", parts.get("key") + "");
        if (user == null) {
            return apiResponse(403, "Session expired, please sign in again", new LinkedHashMap<>());
        }
        String reference = String.valueOf(parts.get("reference")).trim();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("support_whatsapp", data.settings.get("APP_QR_SUPPORT_WHATSAPP"));
        for (QrSubmission s : qrSubmissions) {
            if (s.userId == user.id && "pending".equals(s.status)) {
                return apiResponse(409, "Your earlier payment is still being reviewed.", values);
            }
        }
        for (QrSubmission s : qrSubmissions) {
            if (s.reference.equalsIgnoreCase(reference)) {
                return apiResponse(422, "This reference was already used.", values);
            }
        }
        byte[] file = (byte[]) parts.get("uploaded_file");
        if (reference.isEmpty() || file == null || file.length == 0) {
            return apiResponse(422, "Reference and screenshot are required.", values);
        }
        QrSubmission submission = new QrSubmission();
        submission.userId = user.id;
        submission.planId = parseInt(String.valueOf(parts.get("plan")));
        submission.reference = reference;
        submission.infos = String.valueOf(parts.get("infos"));
        submission.fileName = String.valueOf(parts.get("uploaded_file.filename"));
        submission.file = file;
        qrSubmissions.add(submission);
        return apiResponse(200, "Payment submitted. We will activate your plan after review.", values);
    }

    private String checkout(Map<String, String> query) {
        Checkout checkout = new Checkout();
        checkout.requestId = query.getOrDefault("requestId", "");
        checkout.amount = query.get("amount");
        checkout.userId = parseInt(query.get("user_id"));
        checkout.planId = parseInt(query.get("plan"));
        checkouts.put(checkout.requestId, checkout);
        return "<html><body><h1>Pay " + checkout.amount + "</h1><p>Request " + checkout.requestId
                + "</p><a href=\"webseries://desiflixclose?requestId=" + checkout.requestId
                + "\">Back to the app</a></body></html>";
    }

    private Map<String, Object> transactionStatus(String transactionId) {
        Checkout checkout = transactionId == null ? null : checkouts.get(transactionId);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("state", checkout == null ? "NOT_FOUND" : checkout.state);
        res.put("activated", checkout != null && "COMPLETED".equals(checkout.state) ? 1 : 0);
        res.put("orderId", checkout == null ? "" : checkout.orderId);
        res.put("message", checkout == null ? "Transaction not found" : "");
        return res;
    }

    // ── State helpers ───────────────────────────────────────────────────────

    private User session(Map<String, String> params) {
        return session(params.get("user"), params.get("key"));
    }

    private User session(String userId, String key) {
        User user = userOrNull(parseInt(userId));
        return user != null && user.token.equals(key) ? user : null;
    }

    private User userOrNull(int id) {
        for (User user : data.users) {
            if (user.id == id) return user;
        }
        return null;
    }

    private User user(int id) {
        User user = userOrNull(id);
        if (user == null) throw new IllegalArgumentException("No user " + id);
        return user;
    }

    private Plan plan(int id) {
        for (Plan plan : data.plans) {
            if (plan.id == id) return plan;
        }
        throw new IllegalArgumentException("No plan " + id);
    }

    /** The tier of the user's plan while it runs; 0 without one. */
    private int tierOf(User user) {
        if (user.plan_id <= 0 || user.expire_ms <= System.currentTimeMillis()) return 0;
        return plan(user.plan_id).tier;
    }

    /** The cheapest plan that opens a tier. */
    private Plan planForTier(int tier) {
        Plan best = null;
        for (Plan plan : data.plans) {
            if (plan.tier >= tier && (best == null || plan.price < best.price)) best = plan;
        }
        return best;
    }

    private int lowestChannelTier() {
        int lowest = Integer.MAX_VALUE;
        for (Channel channel : data.channels) lowest = Math.min(lowest, channel.plan_tier);
        return lowest;
    }

    private JsonObject channelJson(Channel channel) {
        Plan required = planForTier(channel.plan_tier);
        JsonObject item = new JsonObject();
        item.addProperty("id", channel.id);
        item.addProperty("name", channel.name);
        item.addProperty("group_title", channel.group_title);
        item.addProperty("logo_url", channel.logo_url);
        item.addProperty("plan_tier", channel.plan_tier);
        item.add("plan_tiers", gson.toJsonTree(List.of(channel.plan_tier)));
        item.addProperty("required_plan_tier", channel.plan_tier);
        item.addProperty("required_plan_label", required.title);
        item.addProperty("streams_count", channel.streams.size());
        return item;
    }

    private static void requiredPack(JsonObject res, Plan plan) {
        res.addProperty("required_pack_id", plan.id);
        res.addProperty("required_pack_name", plan.title);
        res.addProperty("required_pack_price", plan.price);
    }

    private String ticket(User user) {
        String payload = "{\"uid\":" + user.id + ",\"plan\":" + user.plan_id + ",\"exp\":" + user.expire_ms / 1000 + "}";
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        try {
            byte[] sig = MessageDigest.getInstance("SHA-256").digest((head + user.token).getBytes(StandardCharsets.UTF_8));
            return head + "." + enc.encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> apiResponse(int code, String message, Map<String, String> values) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            Map<String, String> v = new HashMap<>();
            v.put("name", e.getKey());
            v.put("value", e.getValue());
            list.add(v);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", code);
        res.put("message", message);
        res.put("values", list);
        return res;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) return form;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Text parts as strings; a file part as bytes, with its name under "name.filename". */
    private static Map<String, Object> parseMultipart(String contentType, byte[] body) {
        Map<String, Object> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    parts.put(name.group(1), content.toByteArray());
                    parts.put(name.group(1) + ".filename", file.group(1));
                } else {
                    parts.put(name.group(1), content.toString(StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer(port).start();
        System.out.println("Stand-in server at " + server.apiUrl());
    }
}
