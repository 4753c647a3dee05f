/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback
 * (the JDK's com.sun.net.httpserver) on the port that the app's UrlConstants names. It keeps
 * users and tokens in memory and computes every answer, {"returnCode":0,"returnMsg":"…","data":{…}},
 * from the request's form. Alone: java stubs/server/backend/BackendServer.java; the tests start it too.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves the app's HTTP calls from in-memory state. start binds the loopback port and sends every
 * request to handle. handle decodes the urlencoded body, picks a method by path, and turns any
 * runtime error (such as a missing auth number) into returnCode 1. register stores a phone's
 * password and auth. login checks them and hands out a random token mapped to the phone. proList,
 * aliPay and wxPay accept only a token that login has given out, and otherwise answer returnCode
 * 99. Each call to start makes a new instance, so users, tokens and the order counter behind
 * TD00000001, TD00000002 and so on belong to that one server alone.
 */
public class BackendServer {
    public static final int PORT = 18080;
    /** The app's Constants.WX_APP_ID, and this merchant's id and signing key. */
    private static final String WX_APP_ID = "wx_truckdriver";
    private static final String WX_PARTNER_ID = "1230000001";
    private static final String WX_KEY = "truckdriver-local-key";
    private static final int TOKEN_INVALID = 99;
    /** The VIP catalogue: id, name, price. */
    private static final String[][] PRODUCTS = {
            {"1", "一年VIP", "600.0"}, {"2", "两年VIP", "1000.0"}, {"3", "三年VIP", "1200.0"}};

    /** phone → {password, auth} */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** token → phone */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicLong orderCount = new AtomicLong();

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Backend stand-in on http://localhost:" + PORT + "/");
    }

    public static HttpServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String contentType = "application/json; charset=UTF-8";
        String answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/user/register": answer = register(form); break;
                case "/user/login": answer = login(form); break;
                case "/init":
                    String agreementUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/agreement";
                    answer = reply(0, "ok", json("reg_agreement_url", agreementUrl));
                    break;
                case "/agreement":
                    contentType = "text/html; charset=UTF-8";
                    answer = "<html><body><h1>用户注册协议</h1><p>注册即表示您同意按本协议使用货车司机的服务。</p></body></html>";
                    break;
                case "/vip/proList": answer = proList(form); break;
                case "/pay/aliPay": answer = aliPay(form); break;
                case "/pay/wxPay": answer = wxPay(form); break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (RuntimeException e) {
            answer = reply(1, "参数错误", null);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(Map<String, String> form) {
        String phone = form.get("phone"), pwd = form.get("pwd");
        int auth = Integer.parseInt(form.get("auth"));
        if (phone == null || pwd == null) {
            return reply(1, "请输入手机号和密码", null);
        }
        if (users.putIfAbsent(phone, new String[]{pwd, String.valueOf(auth)}) != null) {
            return reply(1, "该手机号已注册", null);
        }
        return reply(0, "注册成功", null);
    }

    private String login(Map<String, String> form) {
        String phone = form.get("phone");
        String[] user = phone == null ? null : users.get(phone);
        if (user == null || !user[0].equals(form.get("pwd"))) {
            return reply(1, "手机号或密码错误", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, phone);
        return reply(0, "登录成功", json("token", token, "phone", phone, "auth", Integer.valueOf(user[1]), "isExpen", 0));
    }

    private String proList(Map<String, String> form) {
        if (!isLoggedIn(form)) {
            return reply(TOKEN_INVALID, "请先登录", null);
        }
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (String[] product : PRODUCTS) {
            list.add(json("id", Integer.valueOf(product[0]), "name", product[1], "balance", Double.valueOf(product[2])));
        }
        return reply(0, "ok", json("proList", new Raw(list.toString())));
    }

    private String aliPay(Map<String, String> form) {
        String[] product = isLoggedIn(form) ? product(form.get("proId")) : null;
        if (product == null) {
            return orderRefused(form);
        }
        String orderNum = nextOrderNum();
        String orderString = "out_trade_no=" + orderNum + "&subject=" + product[1] + "&total_amount=" + product[2];
        return reply(0, "ok", json("orderNum", orderNum, "forwardUrl", orderString));
    }

    private String wxPay(Map<String, String> form) {
        String[] product = isLoggedIn(form) ? product(form.get("proId")) : null;
        if (product == null) {
            return orderRefused(form);
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String prepayId = "wx" + nextOrderNum();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = md5("appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + WX_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + WX_KEY).toUpperCase();
        return reply(0, "ok", json("appid", WX_APP_ID, "noncestr", nonce, "partnerid", WX_PARTNER_ID,
                "prepayid", prepayId, "timestamp", timestamp, "sign", sign));
    }

    private String orderRefused(Map<String, String> form) {
        return isLoggedIn(form) ? reply(1, "商品不存在", null) : reply(TOKEN_INVALID, "请先登录", null);
    }

    private boolean isLoggedIn(Map<String, String> form) {
        String token = form.get("token");
        return token != null && tokens.containsKey(token);
    }

    private static String[] product(String proId) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(proId)) {
                return product;
            }
        }
        return null;
    }

    private String nextOrderNum() {
        return String.format("TD%08d", orderCount.incrementAndGet());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A value that is JSON already. */
    private record Raw(String json) {
        @Override
        public String toString() {
            return json;
        }
    }

    private static String reply(int returnCode, String returnMsg, String data) {
        return data == null ? json("returnCode", returnCode, "returnMsg", returnMsg)
                : json("returnCode", returnCode, "returnMsg", returnMsg, "data", new Raw(data));
    }

    /** A JSON object from keys and values: strings are quoted, other values written as they are. */
    private static String json(Object... keysAndValues) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            object.add(quote((String) keysAndValues[i]) + ":" + (value instanceof String ? quote((String) value) : value));
        }
        return object.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
