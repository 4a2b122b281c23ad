// Stands in for the app maker's server (accounts, plans, catalogue, feedback, update, adverts), replaced for tests and the start command.
package com.ralvania.file.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {
    public static final int PORT = 18765;
    private static final Path DATA = Paths.get("stubs/server/data");
    private static final String APK_PATH = "/download/update.apk";
    private static AppServer instance;

    private final HttpServer http;
    private final String base;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private volatile boolean failing;
    private JsonElement cate;
    private Integer versionCode;
    private String versionMd5;
    private int nextUserId = 100001;
    private int nextOrderId = 1;

    private static class User {
        String userId, deviceId, token, nickname, avatar = "", loginType = "skip", vipExpire = "";
    }

    public static synchronized AppServer start() {
        if (instance == null) {
            try {
                instance = new AppServer(PORT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port;
        http.createContext("/", this::handle);
        // The dispatcher thread inherits daemon status from the thread that starts it, so a
        // running server never keeps the JVM alive.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The test's own call: that user becomes VIP (status 2) until the given time. */
    public synchronized void makeVip(String userId, String vipExpireDate) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("unknown user " + userId);
        }
        parseDate(vipExpireDate);
        user.vipExpire = vipExpireDate;
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The test's own call: the update check answers this version code and MD5 instead of version.json's. */
    public synchronized void setVersion(int versionCode, String md5) {
        this.versionCode = versionCode;
        this.versionMd5 = md5;
    }

    /** The test's own call: the catalogue answers this JSON instead of cate.json. */
    public synchronized void setCate(String json) {
        this.cate = JsonParser.parseString(json);
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized void reset() {
        users.clear();
        feedbacks.clear();
        failing = false;
        cate = null;
        versionCode = null;
        versionMd5 = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (failing) {
                send(ex, 500, "text/plain; charset=utf-8", "服务器错误".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/page/[a-z]+\\.html") && Files.exists(DATA.resolve(path.substring(1)))) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(DATA.resolve(path.substring(1))));
            } else if (path.equals(APK_PATH)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(DATA.resolve("update.apk")));
            } else {
                JsonObject reply = route(path, params(ex));
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject route(String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "/api/login":
                return login(p.get("device_id"));
            case "/api/baseInfo": {
                User user = user(p);
                return user == null ? vip(401, "登录已失效", null) : vip(200, "", userJson(user));
            }
            case "/api/bindUser": {
                // Sign-in binds the account in place: the stored token and user_id stay valid.
                User user = user(p);
                if (user == null) {
                    return vip(401, "登录已失效", null);
                }
                user.loginType = p.getOrDefault("code", "");
                user.nickname = p.getOrDefault("nickname", "");
                user.avatar = p.getOrDefault("avatar", "");
                return vip(200, "", userJson(user));
            }
            case "/api/logout": {
                User user = user(p);
                if (user == null) {
                    return vip(401, "登录已失效", null);
                }
                // The device is let go too: its next login registers a new guest.
                user.token = null;
                user.deviceId = null;
                return vip(200, "退出成功", null);
            }
            case "/api/cancel": {
                User user = user(p);
                if (user == null) {
                    return vip(401, "登录已失效", null);
                }
                users.remove(user.userId);
                return vip(200, "注销成功", null);
            }
            case "/api/contact": {
                JsonObject contact = config().getAsJsonObject("contact");
                contact.addProperty("ques_img", absolute(contact.get("ques_img").getAsString()));
                return vip(200, "", contact);
            }
            case "/api/shareConfig":
                return vip(200, "", config().get("share"));
            case "/api/giftList":
                return vip(200, "", config().get("gifts"));
            case "/api/getConfig":
                return vip(200, "", config().get("plans"));
            case "/api/order":
                return order(p);
            case "/api/getCate":
                return vip(200, "", cate != null ? cate : read("cate.json"));
            case "/api/getKoreanDramas":
                return dramas(number(p.get("cate_id")), number(p.get("page")), number(p.get("limit")));
            case "/api/getInfo":
                return info(number(p.get("id")));
            case "/Browser/AppData/GetAppUpdate": {
                JsonObject version = read("version.json").getAsJsonObject();
                version.addProperty("AppUrl", absolute(version.get("AppUrl").getAsString()));
                if (versionCode != null) {
                    version.addProperty("VersionCode", versionCode);
                    version.addProperty("Md5", versionMd5);
                }
                return model(200, "", version);
            }
            case "/LR_WaterMark/AppData/AdviceReport":
                return advice(p.get("strEntity"));
            // Adverts: no ads are served.
            case "/LR_WaterMark/AppData/GetAllAdList":
                return model(200, "", new JsonArray());
            case "/Browser/AdApi/GetAppSet":
                return model(200, "", config().get("freeTime"));
            case "/Browser/AppApi/GetWebViewH5":
            case "/LR_WaterMark/AppData/InfoView":
                return model(200, "", null);
            default:
                return null;
        }
    }

    private JsonObject login(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return vip(400, "缺少设备号", null);
        }
        User user = null;
        for (User u : users.values()) {
            if (deviceId.equals(u.deviceId)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            user.userId = String.valueOf(nextUserId++);
            user.deviceId = deviceId;
            user.nickname = "游客" + user.userId;
            users.put(user.userId, user);
        }
        // A leading letter keeps the token a string even where the app re-reads it leniently.
        user.token = "tk" + UUID.randomUUID().toString().replace("-", "");
        JsonObject data = new JsonObject();
        data.addProperty("user_id", user.userId);
        data.addProperty("token", user.token);
        return vip(200, "", data);
    }

    /** The user of the request's token (and user_id, when it sends one), or null. */
    private User user(Map<String, String> p) {
        String token = p.get("token");
        String userId = p.get("user_id");
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(token)) {
                return userId == null || userId.isEmpty() || userId.equals(u.userId) ? u : null;
            }
        }
        return null;
    }

    private JsonObject userJson(User user) {
        boolean isVip = !user.vipExpire.isEmpty() && parseDate(user.vipExpire).after(new Date());
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.userId);
        json.addProperty("nickname", user.nickname);
        json.addProperty("avatar", user.avatar);
        json.addProperty("login_type", user.loginType);
        json.addProperty("status", isVip ? 2 : 1);
        json.addProperty("vip_expire_date", user.vipExpire);
        return json;
    }

    /** Billing stand-in: an order is made, but no payment ever completes it. */
    private JsonObject order(Map<String, String> p) throws IOException {
        User user = user(p);
        if (user == null) {
            return vip(401, "登录已失效", null);
        }
        JsonObject plan = null;
        for (JsonElement e : config().getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("config_id").getAsString().equals(p.get("config_id"))) {
                plan = e.getAsJsonObject();
            }
        }
        String payType = p.get("pay_type");
        if (plan == null || !("wx".equals(payType) || "ali".equals(payType))) {
            return vip(400, "订单参数错误", null);
        }
        String orderId = String.valueOf(nextOrderId++);
        String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + orderId;
        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        data.addProperty("trade_no", tradeNo);
        if ("wx".equals(payType)) {
            data.addProperty("appid", "");
            data.addProperty("partnerid", "");
            data.addProperty("prepayid", "");
            data.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
            data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("package", "Sign=WXPay");
            data.addProperty("sign", "");
        } else {
            data.addProperty("link", "out_trade_no=" + tradeNo + "&total_amount=" + plan.get("price").getAsString()
                    + "&subject=" + plan.get("title").getAsString());
        }
        return vip(200, "", data);
    }

    /** page and limit 0 mean all titles of the category. */
    private JsonObject dramas(int cateId, int page, int limit) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : read("dramas.json").getAsJsonArray()) {
            JsonObject drama = e.getAsJsonObject();
            if (drama.get("cate_id").getAsInt() == cateId) {
                JsonObject item = new JsonObject();
                item.add("F_Id", drama.get("F_Id"));
                item.add("F_Title", drama.get("F_Title"));
                item.add("pic", drama.get("pic"));
                list.add(item);
            }
        }
        JsonArray shown = list;
        if (page > 0 && limit > 0) {
            shown = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) {
                shown.add(list.get(i));
            }
        }
        JsonObject data = new JsonObject();
        data.add("data", shown);
        return vip(200, "", data);
    }

    private JsonObject info(int id) throws IOException {
        for (JsonElement e : read("dramas.json").getAsJsonArray()) {
            JsonObject drama = e.getAsJsonObject().deepCopy();
            if (drama.get("F_Id").getAsInt() == id) {
                drama.remove("F_Id");
                drama.remove("cate_id");
                return vip(200, "", drama);
            }
        }
        return vip(404, "资源不存在", null);
    }

    private JsonObject advice(String strEntity) {
        String content = "";
        try {
            JsonElement advice = JsonParser.parseString(strEntity).getAsJsonObject().get("F_Advice");
            content = advice == null || advice.isJsonNull() ? "" : advice.getAsString().trim();
        } catch (RuntimeException e) {
            // not a JSON object: no content
        }
        if (content.isEmpty()) {
            return model(400, "反馈内容不能为空", null);
        }
        feedbacks.add(content);
        return model(200, "反馈成功", null);
    }

    /** BaseVipModel and BaseEntity: code, msg, data. */
    private static JsonObject vip(int code, String msg, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        json.add("data", data);
        return json;
    }

    /** BaseModel and the advert models: code, info, data. */
    private static JsonObject model(int code, String info, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("info", info);
        json.add("data", data);
        return json;
    }

    private String absolute(String url) {
        return url.startsWith("/") ? base + url : url;
    }

    private static JsonObject config() throws IOException {
        return read("config.json").getAsJsonObject();
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date parseDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not yyyy-MM-dd HH:mm:ss: " + date);
        }
    }

    /** The query's parameters and, for a form POST, the body's. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
