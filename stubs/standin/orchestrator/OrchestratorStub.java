package orchestrator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, which cannot be had here: the domain authorization
 * server (which orchestrator serves a customer) and the orchestrator itself (login, OTP, SMS,
 * SSO, versions, connect, filter, heartbeat, passwords, log upload, logo). It listens on loopback
 * only and answers from its own small tables and from what each request carries; codes it "sends"
 * by SMS or mail are printed and kept for lastCode.
 *
 * Customers: 1001 logs in with username and password (users alice, otp, sms, binder, all with
 * password Passw0rd!), 2002 is mixed: SSO (user carol at the identity provider) or username and
 * password (user dave).
 */
public class OrchestratorStub {
    public static final String PASSWORD = "Passw0rd!";
    private static final String LOGO_PNG = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAZklEQVR42u3XQQ4AEAxE0d4/"
            + "DusGHEA0qLYjRmL934pW5LVTizTtpkRdMadxM8IaNkFux7cQXvFlRCrAO64iouJTxN+A6PiAIIAAAtIBfAkhAOnfMScimKEUYiyHWExgVjOI"
            + "5dTzdPxo8F8G0zXWAAAAAElFTkSuQmCC";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final HttpServer server;
    private final String newestVersion;
    private final String minVersion;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, User> middleTokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> ssoCodes = new ConcurrentHashMap<>();
    private final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String[]> heartbeats = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String[]> connectFailures = new ConcurrentLinkedQueue<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean askForLogs;
    private volatile boolean refuseUploads;
    private volatile String lastCode;
    private final Map<Integer, String> errorTexts = new ConcurrentHashMap<>();
    private volatile int errorVersion = 1;

    private static class User {
        final String customerId;
        final String name;
        final String kind;
        volatile String password = PASSWORD;
        volatile String otpKey;
        volatile boolean otpBound;
        final List<String> recoveryCodes = new ArrayList<>();

        User(String customerId, String name, String kind) {
            this.customerId = customerId;
            this.name = name;
            this.kind = kind;
        }
    }

    private OrchestratorStub(String newestVersion, String minVersion) throws IOException {
        this.newestVersion = newestVersion;
        this.minVersion = minVersion;
        for (String name : new String[]{"alice", "otp", "sms", "binder"}) {
            users.put("1001/" + name, new User("1001", name, name));
        }
        users.put("2002/dave", new User("2002", "dave", "alice"));
        users.put("2002/carol", new User("2002", "carol", "alice"));
        User otp = users.get("1001/otp");
        otp.otpKey = randomText(BASE32, 16);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on a free loopback port.
     */
    public static OrchestratorStub start(String newestVersion, String minVersion) throws IOException {
        return new OrchestratorStub(newestVersion, minVersion);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next heartbeat is answered with this status and body. */
    public void queueHeartbeat(int status, String body) {
        heartbeats.add(new String[]{String.valueOf(status), body});
    }

    /** The next connect request is refused with this status and body. */
    public void failNextConnect(int status, String body) {
        connectFailures.add(new String[]{String.valueOf(status), body});
    }

    /** From now on every connect, heartbeat and disconnect answer asks for the diagnosis logs. */
    public void askForLogs(boolean ask) {
        askForLogs = ask;
    }

    /** From now on the app is refused a place to upload its logs. */
    public void refuseUploads(boolean refuse) {
        refuseUploads = refuse;
    }

    /**
     * Publishes the English text of an error code under a new error resource version, which error
     * answers announce from then on.
     */
    public void reviseErrorText(int code, String english) {
        errorTexts.put(code, english);
        errorVersion++;
    }

    /** The last code "sent" by SMS or mail. */
    public String lastCode() {
        return lastCode;
    }

    /** The OTP key of a user, as the user's authenticator app holds it. */
    public String otpKey(String customerId, String user) {
        return users.get(customerId + "/" + user).otpKey;
    }

    public byte[] upload(String name) {
        return uploads.get(name);
    }

    /** Each request seen, as "METHOD /path". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * What the user's browser does at the identity provider: signs the SSO user in and returns
     * the redirect back to the app.
     */
    public String authorize(String authorizeUrl) throws IOException {
        // client_id, response_type and redirect_uri are taken here without any check. An OAuth 2.0
        // authorization server rejects an unregistered client or redirect.
        Map<String, String> query = query(authorizeUrl.substring(authorizeUrl.indexOf('?') + 1));
        String code = randomText(BASE32, 20);
        ssoCodes.put(code, new String[]{query.get("code_challenge"), "carol"});
        return query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state");
    }

    /**
     * The RFC 6238 time-based code of a base32 key at the given time.
     */
    public static String totp(String base32Key, long timeMillis) {
        try {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            int buffer = 0;
            int bits = 0;
            for (char c : base32Key.toCharArray()) {
                buffer = (buffer << 5) | BASE32.indexOf(c);
                bits += 5;
                if (bits >= 8) {
                    key.write((buffer >> (bits - 8)) & 0xff);
                    bits -= 8;
                }
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int value = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", value % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8);
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String token = exchange.getRequestHeaders().getFirst("X-LW-AUTH-HEADER");
            if (path.equals("/api/v1/assign")) {
                assign(exchange, query(exchange.getRequestURI().getRawQuery()).get("customerId"));
            } else if (path.equals("/api/v1/errorResource")) {
                reply(exchange, 200, errorResource());
            } else if (path.equals("/res/errors.json")) {
                JSONObject texts = new JSONObject().put("1301", new JSONObject().put("error_Code", 1301)
                        .put("clientVersionLow", true).put("error_Desc", new JSONObject()
                                .put("en", "This client version is no longer supported, please upgrade")
                                .put("cn", "客户端版本过低，请升级")));
                for (Map.Entry<Integer, String> revised : errorTexts.entrySet()) {
                    texts.put(String.valueOf(revised.getKey()), new JSONObject().put("error_Code", revised.getKey())
                            .put("clientVersionLow", false).put("error_Desc", new JSONObject()
                                    .put("en", revised.getValue()).put("cn", revised.getValue())));
                }
                reply(exchange, 200, texts);
            } else if (path.equals("/api/v1/version")) {
                version(exchange);
            } else if (path.equals("/api/v1/auth")) {
                auth(exchange, body);
            } else if (path.equals("/api/v1/oauth2/config")) {
                ssoConfig(exchange);
            } else if (path.equals("/api/v1/oauth2/notify")) {
                ssoNotify(exchange, body);
            } else if (path.equals("/api/v1/recoverOtpKey")) {
                recoverOtp(exchange, body);
            } else if (path.startsWith("/api/v1/forgetpassword/")) {
                forgetPassword(exchange, path.substring(path.lastIndexOf('/') + 1), body);
            } else if (path.startsWith("/logo/")) {
                replyBytes(exchange, 200, Base64.getDecoder().decode(LOGO_PNG));
            } else if (path.startsWith("/upload/") && exchange.getRequestMethod().equals("PUT")) {
                uploads.put(path.substring("/upload/".length()), raw);
                reply(exchange, 200, new JSONObject());
            } else if (path.startsWith("/filter/")) {
                filter(exchange, token);
            } else {
                User user = token == null ? null : users.get(String.valueOf(tokens.get(token)));
                if (user == null) {
                    reply(exchange, 401, error(401, "token invalid, please log in again"));
                } else {
                    withToken(exchange, path, body, token, user);
                }
            }
        } catch (JSONException | RuntimeException e) {
            replyText(exchange, 500, "{\"code\":500}");
        }
    }

    private void withToken(HttpExchange exchange, String path, JSONObject body, String token, User user) throws IOException, JSONException {
        switch (path) {
            case "/api/v1/connect":
                String[] failure = connectFailures.poll();
                if (failure != null) {
                    replyText(exchange, Integer.parseInt(failure[0]), failure[1]);
                    return;
                }
                exchange.getResponseHeaders().add("orch-logfile", String.valueOf(askForLogs));
                reply(exchange, 200, new JSONObject().put("customerId", Integer.parseInt(user.customerId))
                        .put("commAddr", "127.0.0.1:7000").put("cpeId", 12).put("orchId", 7)
                        .put("filterUrl", baseUrl() + "/filter/prod/3/filter.json")
                        .put("heartbeatUrl", baseUrl() + "/api/v1/heartbeat").put("heartbeatInterval", 1)
                        .put("env", "prod").put("handlingCategoryVersion", 3).put("sn", body.optString("sn"))
                        .put("bakCommAddr", new JSONArray().put("127.0.0.1:7001")));
                break;
            case "/api/v1/heartbeat":
                exchange.getResponseHeaders().add("orch-logfile", String.valueOf(askForLogs));
                String[] beat = heartbeats.poll();
                if (beat != null) {
                    replyText(exchange, Integer.parseInt(beat[0]), beat[1]);
                } else {
                    reply(exchange, 200, new JSONObject().put("actionDataList", new JSONArray()));
                }
                break;
            case "/api/v1/disconnect":
                exchange.getResponseHeaders().add("orch-logfile", String.valueOf(askForLogs));
                reply(exchange, 200, new JSONObject());
                break;
            case "/api/v1/signout":
                tokens.remove(token);
                reply(exchange, 200, new JSONObject());
                break;
            case "/api/v1/resetpassword":
                if (!user.password.equals(body.optString("oldPassword"))) {
                    reply(exchange, 400, error(1201, "The old password is wrong"));
                } else {
                    user.password = body.getString("newPassword");
                    tokens.remove(token);
                    reply(exchange, 200, new JSONObject());
                }
                break;
            case "/api/v1/log/url":
                if (refuseUploads) {
                    reply(exchange, 503, error(1503, "The log store is not available"));
                    return;
                }
                reply(exchange, 200, new JSONObject().put("uploadUrl", baseUrl() + "/upload/" + body.getString("fileName")));
                break;
            default:
                reply(exchange, 404, error(404, "not found"));
        }
    }

    private void assign(HttpExchange exchange, String customerId) throws IOException, JSONException {
        if (!"1001".equals(customerId) && !"2002".equals(customerId)) {
            reply(exchange, 404, error(1001, "The customer ID does not exist"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("loginType", "1001".equals(customerId) ? "ORCH" : "MIXED")
                .put("orchUrl", baseUrl() + "/api/v1/auth").put("enableForgetPassword", "1001".equals(customerId)));
    }

    private void version(HttpExchange exchange) throws IOException, JSONException {
        reply(exchange, 200, new JSONObject().put("newestVersion", newestVersion).put("forceUpgrade", false)
                .put("description", "Version " + newestVersion + " with fixes")
                .put("downloadUrl", baseUrl() + "/download/app-" + newestVersion + ".apk").put("updateInterval", 60)
                .put("privacyVersion", "2").put("privacyUpdateDate", "2026-11-01"));
    }

    private void auth(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        if (compareVersions(body.optString("version"), minVersion) < 0) {
            reply(exchange, 403, error(1301, "client version too low"));
            return;
        }
        String code = body.optString("valication");
        if (!code.isEmpty()) {
            User user = middleTokens.get(body.optString("middleToken"));
            if (user == null) {
                reply(exchange, 401, error(1112, "The verification expired, please log in again"));
            } else if (user.otpKey != null) {
                verifyOtp(exchange, user, code, body.optString("middleToken"));
            } else if (code.equals(sentCodes.get(phoneOf(user)))) {
                middleTokens.remove(body.optString("middleToken"));
                reply(exchange, 200, loginAnswer(user));
            } else {
                reply(exchange, 400, error(1111, "The SMS code is wrong"));
            }
            return;
        }
        User user = users.get(body.optString("customerId") + "/" + body.optString("username"));
        if (user == null || !user.password.equals(body.optString("password"))) {
            reply(exchange, 401, error(401, "invalid username or password"));
            return;
        }
        String middle = randomText(BASE32, 24);
        switch (user.kind) {
            case "otp":
                middleTokens.put(middle, user);
                JSONObject otp = new JSONObject().put("otpMiddleToken", middle).put("accountName", user.name);
                reply(exchange, 200, user.otpBound ? otp : otp.put("otpKey", user.otpKey));
                break;
            case "sms":
                middleTokens.put(middle, user);
                sendCode(phoneOf(user));
                reply(exchange, 200, new JSONObject().put("phoneNumber", "+86 138****0000").put("middleToken", middle));
                break;
            case "binder":
                reply(exchange, 401, error(401, "device binding required").put("accountName", user.name));
                break;
            default:
                reply(exchange, 200, loginAnswer(user));
        }
    }

    private void verifyOtp(HttpExchange exchange, User user, String code, String middle) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        if (!code.equals(totp(user.otpKey, now)) && !code.equals(totp(user.otpKey, now - 30000))) {
            reply(exchange, 400, error(1110, "The verification code is wrong"));
            return;
        }
        middleTokens.remove(middle);
        JSONObject answer = loginAnswer(user);
        if (!user.otpBound) {
            user.otpBound = true;
            user.recoveryCodes.clear();
            JSONArray codes = new JSONArray();
            for (int i = 0; i < 3; i++) {
                String recovery = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 16);
                user.recoveryCodes.add(recovery);
                codes.put(recovery);
            }
            answer.put("otpRecoverCode", codes);
        }
        reply(exchange, 200, answer);
    }

    private JSONObject loginAnswer(User user) throws JSONException {
        String token = randomText(BASE32, 32);
        tokens.put(token, user.customerId + "/" + user.name);
        JSONObject answer = new JSONObject().put("X-LW-AUTH-HEADER", token).put("accountName", user.name)
                .put("allowChangePass", true);
        if ("1001".equals(user.customerId)) {
            byte[] logo = Base64.getDecoder().decode(LOGO_PNG);
            answer.put("customLogo", new JSONObject().put("keyName", "homeLogo").put("clientName", "Customer 1001")
                    .put("url", baseUrl() + "/logo/1001.png").put("md5", md5(logo)));
        }
        return answer;
    }

    private void recoverOtp(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        User user = middleTokens.get(body.optString("middleToken"));
        if (user == null || !user.recoveryCodes.remove(body.optString("recoveryCode"))) {
            reply(exchange, 400, error(1113, "The recovery code is not valid"));
            return;
        }
        middleTokens.remove(body.optString("middleToken"));
        user.otpKey = randomText(BASE32, 16);
        user.otpBound = false;
        String middle = randomText(BASE32, 24);
        middleTokens.put(middle, user);
        reply(exchange, 200, new JSONObject().put("otpMiddleToken", middle).put("otpKey", user.otpKey)
                .put("accountName", user.name));
    }

    private void ssoConfig(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("client_id", "dalraria");
        parameters.put("response_type", "code");
        parameters.put("redirect_uri", "%redireuri");
        parameters.put("code_challenge", "%codechallenge");
        parameters.put("code_challenge_method", "S256");
        parameters.put("state", "%state");
        reply(exchange, 200, new JSONObject().put("authorizeUrl", baseUrl() + "/sso/authorize").put("pkce", true)
                .put("codeLength", 43).put("digest", "sha256").put("identityProvider", "stand-in-idp")
                .put("parameters", new JSONObject(parameters)));
    }

    private void ssoNotify(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String[] grant = ssoCodes.remove(body.optString("code"));
        String verifier = body.optString("codeVerifier");
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier));
        if (grant == null || !challenge.equals(grant[0])) {
            reply(exchange, 401, error(1120, "The SSO code is not valid"));
            return;
        }
        reply(exchange, 200, loginAnswer(users.get("2002/" + grant[1])));
    }

    private void forgetPassword(HttpExchange exchange, String step, JSONObject body) throws IOException, JSONException {
        User user = users.get(body.optString("customerId") + "/" + body.optString("username"));
        if (user == null) {
            reply(exchange, 400, error(1041, "The user does not exist"));
            return;
        }
        switch (step) {
            case "check":
                reply(exchange, 200, new JSONObject().put("resetPwdMethod", 0).put("phone", phoneOf(user))
                        .put("mailbox", user.name + "@customer1001.example").put("phoneMiddleToken", "phone-" + user.name)
                        .put("mailboxMiddleToken", "mail-" + user.name)
                        .put("pwdRule", new JSONArray()
                                .put(new JSONObject().put("pwdRegularStr", ".{8,}").put("clientName", "At least 8 characters"))
                                .put(new JSONObject().put("pwdRegularStr", ".*[0-9].*").put("clientName", "At least one digit")))
                        .put("confirmPwdSame", "The two passwords are not the same"));
                break;
            case "code":
                sendCode(body.getString("target"));
                reply(exchange, 200, new JSONObject());
                break;
            case "reset":
                if (!body.optString("code").equals(sentCodes.get(body.optString("target")))) {
                    reply(exchange, 400, error(1044, "The verification code is wrong"));
                    return;
                }
                sentCodes.remove(body.optString("target"));
                user.password = body.getString("password");
                reply(exchange, 200, new JSONObject());
                break;
            default:
                reply(exchange, 404, error(404, "not found"));
        }
    }

    private void filter(HttpExchange exchange, String token) throws IOException, JSONException {
        if (token == null || !tokens.containsKey(token)) {
            reply(exchange, 401, error(401, "token invalid, please log in again"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("whiteIpSet", new JSONArray().put("10.20.0.0/16"))
                .put("whiteDomainlist", new JSONArray()).put("blackDomainlist", new JSONArray())
                .put("appListMode", 1));
    }

    private void sendCode(String target) {
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(target, code);
        lastCode = code;
        System.out.println("orchestrator stand-in: code " + code + " sent to " + target);
    }

    private static String phoneOf(User user) {
        return "+86 1380000" + Math.abs(user.name.hashCode() % 10000);
    }

    private JSONObject errorResource() throws JSONException {
        return new JSONObject().put("errorResourceVersion", String.valueOf(errorVersion))
                .put("errorResourceDownloadUrl", baseUrl() + "/res/errors.json");
    }

    /** Error answers carry the current error resource version and where to get it. */
    private JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("parameters", errorResource());
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        replyText(exchange, status, body.toString());
    }

    private static void replyText(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        replyBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void replyBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length && left[i].matches("\\d+") ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length && right[i].matches("\\d+") ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}
