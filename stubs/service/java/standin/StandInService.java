// The project's stand-in service: one local HTTPS server standing in for the account service
// (accounts.example, /v1/...) and the download hosts (downloads.example, updates.example, static files).
// Test code only; it keeps everything in memory. Test-only calls live under /test/
// (POST /test/progress {account, record} stores a cloud record as given, to try the client's checks).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in account service and download hosts, started once per JVM. */
public final class StandInService implements HttpHandler {
    public static final String BASE = "https://accounts.example";
    static final long MINUTE = 60_000L, DAY = 86_400_000L, MAX_BACKUP = 8_388_608L;
    static final String TOKEN = "[A-Za-z0-9_-]{43}";
    static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;

    final Map<String, JSONObject> accounts = new HashMap<>();   // id -> {id,email,name,salt,hash,verified,ageBand,adsApproved?,adFreeUntil}
    final Map<String, JSONObject> sessions = new HashMap<>();   // token -> {id,token,account,device,createdAt,expiresAt}
    final Map<String, JSONObject> attempts = new HashMap<>();   // attempt -> {state,challenge,device,ageBand,createdAt,status,identity}
    final Map<String, JSONObject> progress = new HashMap<>();   // account id -> meta + backup
    final Map<String, JSONObject> consents = new HashMap<>();   // 43-char code -> {ageBand,adsApproved}
    final Map<String, String> codes = new HashMap<>();          // "verify:"/"reset:" + email -> code
    final Map<String, String> lastCode = new HashMap<>();       // email -> last code sent
    JSONObject caps;
    long clockOffset;

    StandInService() { reset0(); }

    // ---- start-up ---------------------------------------------------------------------------

    /** Starts the service once per JVM; another class loader's running instance counts as started. */
    public static synchronized void ensureStarted() {
        if (started) return;
        try {
            Files.createDirectories(files());
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", new StandInService());
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; }));
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (BindException busy) {
            for (int i = 0; i < 50 && !started; i++) {
                try { call("GET", BASE + "/test/health", null); started = true; }
                catch (Exception e) { try { Thread.sleep(100); } catch (InterruptedException ie) { break; } }
            }
            if (!started) throw new IllegalStateException("port 443 is taken and no stand-in service answers", busy);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in service failed to start", e);
        }
    }

    static SSLContext sslContext() throws Exception {
        String file = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore", "stubs/service/standin.p12"));
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Under Robolectric, Conscrypt is the first provider, and the JDK's own TLS engine then fails
        // to set up its EC groups; the server takes Conscrypt's engine whenever Conscrypt is there.
        SSLContext context = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        context.createSSLEngine();   // sets the JDK engine's groups up now, before Conscrypt may come
        return context;
    }

    /** Root of the static files served on the download hosts. */
    public static Path files() {
        return Paths.get(System.getProperty("standin.files", "target/standin-files")).toAbsolutePath();
    }

    /** Runs the service by itself until the process is stopped. */
    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stand-in service listening on https://127.0.0.1:443 for accounts.example, downloads.example, updates.example; files from " + files());
        Thread.currentThread().join();
    }

    // ---- test helpers (HTTP, so they reach the instance of any class loader) --------------------

    /** The last e-mail verification or reset code sent to this address, or null. */
    public static String emailCode(String email) throws IOException {
        return json(call("GET", BASE + "/test/email-code?email=" + enc(email), null)).optString("code", null);
    }

    /** A 43-character parental consent code, as a parent gets it from the notice page. */
    public static String parentalConsentCode(String ageBand, boolean adsApproved) throws IOException {
        return json(call("POST", BASE + "/test/parental-consent",
                "{\"ageBand\":" + JSONObject.quote(ageBand) + ",\"adsApproved\":" + adsApproved + "}")).optString("code");
    }

    /** Does what Google's redirect does for the attempt in this authorization URL; code null means the user refused. */
    public static String completeGoogle(String authorizationUrl, String code) throws IOException {
        Map<String, String> q = query(URI.create(authorizationUrl).getRawQuery());
        return call("GET", q.get("redirect_uri") + "?state=" + enc(q.get("state"))
                + (code == null ? "&error=access_denied" : "&code=" + enc(code)), null);
    }

    /** Sets the flags GET /v1/capabilities answers (signIn, admission, parentalConsent, parentService). */
    public static void capabilities(boolean signIn, boolean admission, boolean parentalConsent, boolean parentService) throws IOException {
        call("POST", BASE + "/test/config", "{\"signIn\":" + signIn + ",\"admission\":" + admission
                + ",\"parentalConsent\":" + parentalConsent + ",\"parentService\":" + parentService + "}");
    }

    /** Moves the service's clock forward, e.g. past the 10-minute life of a sign-in attempt. */
    public static void advanceClock(long millis) throws IOException {
        call("POST", BASE + "/test/clock", "{\"advance\":" + millis + "}");
    }

    /** Forgets all accounts, sessions, attempts, codes and progress, and restores the default flags and clock. */
    public static void reset() throws IOException { call("POST", BASE + "/test/reset", null); }

    /** One HTTPS call; returns the body of a 2xx answer and throws IOException("HTTP status: body") otherwise. */
    public static String call(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status / 100 != 2) throw new IOException("HTTP " + status + ": " + text);
            return text;
        } finally { c.disconnect(); }
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    /** An error answer: non-2xx with {"error":code}. */
    static final class Fail extends Exception {
        final int status; final String code;
        Fail(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }

    @Override public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), host = String.valueOf(x.getRequestHeaders().getFirst("Host"));
            if (!path.startsWith("/v1/") && !path.startsWith("/test/")) { serveFile(x, path, host); return; }
            Object out;
            try {
                JSONObject body = readBody(x);
                synchronized (this) { out = api(x, x.getRequestMethod(), path, query(x.getRequestURI().getRawQuery()), body, host); }
            } catch (Fail f) {
                out = f;
            } catch (JSONException e) {
                out = new Fail(400, "invalid");
            }
            if (out instanceof Fail) send(x, ((Fail) out).status, "application/json", new JSONObject().put("error", ((Fail) out).code).toString());
            else if (out instanceof String) send(x, 200, "text/html; charset=utf-8", page((String) out));
            else send(x, 200, "application/json", out.toString());
        } catch (Exception e) {
            send(x, 500, "application/json", "{\"error\":\"server\"}");
        } finally { x.close(); }
    }

    static JSONObject readBody(HttpExchange x) throws IOException, Fail, JSONException {
        byte[] raw = x.getRequestBody().readNBytes((64 << 20) + 1);
        if (raw.length > 64 << 20) throw new Fail(413, "too_large");
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    /** Static files for the download hosts: GET only, from files(). */
    static void serveFile(HttpExchange x, String path, String host) throws IOException {
        Path root = files(), file = root.resolve(path.substring(1)).normalize();
        if (!x.getRequestMethod().equals("GET")) { send(x, 405, "text/plain", "method"); return; }
        if (host.startsWith("accounts.") || !file.startsWith(root) || !Files.isRegularFile(file)) { send(x, 404, "text/plain", "not found"); return; }
        String name = file.getFileName().toString();
        x.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        x.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
        if (Files.size(file) > 0) try (OutputStream out = x.getResponseBody()) { Files.copy(file, out); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String page(String text) {
        return "<!doctype html><meta charset=utf-8><title>Стенд</title><body>" + text + "</body>";
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    static JSONObject json(String s) throws IOException {
        try { return new JSONObject(s); } catch (JSONException e) { throw new IOException(e); }
    }

    // ---- the API --------------------------------------------------------------------------------

    Object api(HttpExchange x, String m, String p, Map<String, String> q, JSONObject b, String host) throws Exception {
        switch (m + " " + p) {
            case "GET /test/health": return new JSONObject().put("ok", true);
            case "POST /test/reset": reset0(); return new JSONObject();
            case "POST /test/config": for (String k : new String[]{"signIn", "admission", "parentalConsent", "parentService"})
                    if (b.has(k)) caps.put(k, b.getBoolean(k));
                return new JSONObject(caps.toString());
            case "POST /test/clock": clockOffset += b.getLong("advance"); return new JSONObject().put("now", now());
            case "GET /test/email-code": return new JSONObject().putOpt("code", lastCode.get(email(q.get("email"))));
            case "POST /test/parental-consent": return new JSONObject().put("code", consent(b.getString("ageBand"), b.getBoolean("adsApproved")));
            case "POST /test/progress": progress.put(b.getString("account"), b.getJSONObject("record")); return new JSONObject();
            case "GET /v1/capabilities": return new JSONObject(caps.toString());
            case "POST /v1/auth/google/start": return googleStart(b, host);
            case "GET /v1/auth/google/callback": return googleCallback(q);
            case "POST /v1/auth/google/finish": return googleFinish(b);
            case "POST /v1/auth/email/register": return register(b);
            case "POST /v1/auth/email/verify": {
                JSONObject a = byEmail(email(b.optString("email")));
                if (a == null || !useCode("verify:", a, b.optString("code"))) throw new Fail(400, "code_invalid");
                a.put("verified", true);
                return newSession(a, b.optString("device"));
            }
            case "POST /v1/auth/email/login": {
                JSONObject a = byEmail(email(b.optString("email")));
                if (a == null || a.optString("hash").isEmpty() || !a.getString("hash").equals(hash(a.getString("salt"), b.optString("password"))))
                    throw new Fail(401, "invalid_credentials");
                if (!a.getBoolean("verified")) throw new Fail(403, "email_unverified");
                return newSession(a, b.optString("device"));
            }
            case "POST /v1/auth/email/reset/start": {
                JSONObject a = byEmail(email(b.optString("email")));
                if (a != null) sendCode("reset:", a.getString("email"));
                return new JSONObject();
            }
            case "POST /v1/auth/email/reset/finish": {
                JSONObject a = byEmail(email(b.optString("email")));
                String password = password(b);
                if (a == null || !useCode("reset:", a, b.optString("code"))) throw new Fail(400, "code_invalid");
                setPassword(a, password).put("verified", true);
                String id = a.getString("id");
                sessions.values().removeIf(s -> s.optString("account").equals(id));
                return new JSONObject();
            }
            case "POST /v1/parental-consent/check": {
                JSONObject c = consents.get(b.optString("code"));
                if (c == null) throw new Fail(403, "parent_consent_required");
                return new JSONObject().put("approved", true).put("ageBand", c.getString("ageBand")).put("adsApproved", c.getBoolean("adsApproved"));
            }
            case "GET /v1/parental-consent/notice": return notice(q);
            case "GET /v1/account": {
                JSONObject s = session(x);
                return new JSONObject().put("profile", profile(account(s))).put("expiresAt", s.getLong("expiresAt"));
            }
            case "DELETE /v1/account": {
                String id = session(x).getString("account");
                String email = accounts.remove(id).getString("email");
                sessions.values().removeIf(s -> s.optString("account").equals(id));
                progress.remove(id);
                codes.keySet().removeIf(k -> k.endsWith(":" + email));
                lastCode.remove(email);
                return new JSONObject();
            }
            case "DELETE /v1/session": sessions.remove(session(x).getString("token")); return new JSONObject();
            case "GET /v1/sessions": return sessionList(session(x));
            case "DELETE /v1/sessions/others": {
                JSONObject s = session(x);
                String id = s.getString("account");
                sessions.values().removeIf(o -> o.optString("account").equals(id) && o != s);
                return sessionList(s);
            }
            case "GET /v1/monetization": return monetization(session(x));
            case "POST /v1/monetization/purchase": {
                JSONObject s = session(x);
                if (b.optString("purchaseToken").isEmpty()) throw new Fail(400, "invalid");
                return monetization(s);   // no billing behind the stand-in: a purchase raises nothing
            }
            case "GET /v1/progress/meta": return meta(session(x).getString("account"));
            case "GET /v1/progress": {
                JSONObject stored = progress.get(session(x).getString("account"));
                if (stored == null) throw new Fail(404, "cloud_empty");
                return new JSONObject(stored.toString());
            }
            case "PUT /v1/progress": return saveProgress(session(x).getString("account"), b);
            case "DELETE /v1/progress": {
                String id = session(x).getString("account");
                progress.remove(id);
                return meta(id);
            }
            default: break;
        }
        if (m.equals("DELETE") && p.startsWith("/v1/sessions/")) {
            JSONObject s = session(x), target = null;
            String id = p.substring("/v1/sessions/".length());
            for (JSONObject o : sessions.values())
                if (o.getString("id").equals(id) && o.getString("account").equals(s.getString("account"))) target = o;
            if (target == null) throw new Fail(404, "not_found");
            if (target == s) throw new Fail(409, "session_current");
            sessions.remove(target.getString("token"));
            return sessionList(s);
        }
        if (m.equals("POST") && p.matches("/v1/ai/(status|reply|live|review)")) return ai(session(x), p.substring(7), b);
        throw new Fail(404, "not_found");
    }

    void reset0() {
        accounts.clear(); sessions.clear(); attempts.clear(); progress.clear();
        consents.clear(); codes.clear(); lastCode.clear();
        clockOffset = 0;
        try {
            caps = new JSONObject().put("schema", 1).put("signIn", true).put("admission", true)
                    .put("parentalConsent", true).put("parentService", true);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    long now() { return System.currentTimeMillis() + clockOffset; }

    // ---- sessions and profiles ----------------------------------------------------------------

    JSONObject session(HttpExchange x) throws Exception {
        String h = x.getRequestHeaders().getFirst("Authorization");
        JSONObject s = h != null && h.startsWith("Bearer ") ? sessions.get(h.substring(7)) : null;
        if (s != null && (s.getLong("expiresAt") <= now() || !accounts.containsKey(s.getString("account")))) {
            sessions.remove(s.getString("token"));
            s = null;
        }
        if (s == null) throw new Fail(401, "denied");
        return s;
    }

    JSONObject account(JSONObject session) throws JSONException { return accounts.get(session.getString("account")); }

    JSONObject newSession(JSONObject a, String device) throws Exception {
        long now = now();
        String token = token();
        JSONObject s = new JSONObject().put("id", hex(16)).put("token", token).put("account", a.getString("id"))
                .put("device", clean(device, 100)).put("createdAt", now).put("expiresAt", now + 30 * DAY);
        sessions.put(token, s);
        return new JSONObject().put("session", token).put("expiresAt", s.getLong("expiresAt")).put("profile", profile(a));
    }

    static JSONObject profile(JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.getString("id")).put("name", a.getString("name")).put("email", a.getString("email"))
                .put("adFreeUntil", a.optLong("adFreeUntil")).put("ageBand", a.optString("ageBand"))
                .putOpt("adsApproved", a.opt("adsApproved"));
    }

    JSONObject sessionList(JSONObject current) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Iterator<JSONObject> it = sessions.values().iterator(); it.hasNext(); ) {
            JSONObject o = it.next();
            if (o.getLong("expiresAt") <= now()) it.remove();
            else if (o.getString("account").equals(current.getString("account"))) rows.add(o);
        }
        rows.sort((l, r) -> Long.compare(l.optLong("createdAt"), r.optLong("createdAt")));
        JSONArray out = new JSONArray();
        for (JSONObject o : rows)
            out.put(new JSONObject().put("id", o.getString("id")).put("device", o.getString("device"))
                    .put("createdAt", o.getLong("createdAt")).put("expiresAt", o.getLong("expiresAt")).put("current", o == current));
        return new JSONObject().put("sessions", out);
    }

    JSONObject monetization(JSONObject s) throws JSONException {
        return new JSONObject().put("schema", 1).put("billingConfigured", false).put("profile", profile(account(s)));
    }

    /** A new account; adults count as having the ads decision, children get it from a consent code. */
    JSONObject newAccount(String email, String name, String ageBand, JSONObject consent) throws Exception {
        JSONObject a = new JSONObject().put("id", "u" + hex(12)).put("email", email).put("name", name)
                .put("verified", false).put("ageBand", ageBand).put("adFreeUntil", 0);
        if (ageBand.equals("adult")) a.put("adsApproved", true);
        else if (consent != null) a.put("adsApproved", consent.getBoolean("adsApproved"));
        accounts.put(a.getString("id"), a);
        return a;
    }

    JSONObject byEmail(String email) throws JSONException {
        for (JSONObject a : accounts.values()) if (a.getString("email").equals(email)) return a;
        return null;
    }

    // ---- Google sign-in (PKCE) ----------------------------------------------------------------

    JSONObject googleStart(JSONObject b, String host) throws Exception {
        String challenge = b.optString("challenge");
        if (!challenge.matches(TOKEN)) throw new Fail(400, "invalid");
        String attempt = token(), state = token();
        attempts.put(attempt, new JSONObject().put("state", state).put("challenge", challenge)
                .put("device", b.optString("device")).put("ageBand", b.optString("ageBand"))
                .put("createdAt", now()).put("status", "pending"));
        // The code_challenge and nonce in this URL are fresh random tokens, not the client's
        // challenge. With Google, the code_challenge sent to the authorization endpoint is what
        // the verifier is later checked against. Here no Google endpoint is reached, because
        // completeGoogle calls the callback directly, and googleFinish checks the verifier only
        // against the challenge stored in the attempt.
        String url = "https://accounts.google.com/o/oauth2/v2/auth?client_id=standin-client.apps.googleusercontent.com"
                + "&redirect_uri=" + enc("https://" + host + "/v1/auth/google/callback")
                + "&response_type=code&scope=openid%20email%20profile&state=" + state + "&nonce=" + token()
                + "&code_challenge=" + token() + "&code_challenge_method=S256&prompt=select_account";
        return new JSONObject().put("attempt", attempt).put("authorizationUrl", url);
    }

    /** Where Google sends the browser back: any code completes the attempt as the test identity "<code>". */
    Object googleCallback(Map<String, String> q) throws Exception {
        JSONObject attempt = null;
        for (Iterator<JSONObject> it = attempts.values().iterator(); it.hasNext(); ) {
            JSONObject a = it.next();
            if (a.getLong("createdAt") + 10 * MINUTE < now()) it.remove();
            else if (a.getString("state").equals(q.get("state"))) attempt = a;
        }
        if (attempt == null) throw new Fail(410, "expired");
        if (!attempt.getString("status").equals("pending")) throw new Fail(409, "finished");
        String code = q.getOrDefault("code", "");
        if (q.containsKey("error")) { attempt.put("status", "denied"); return "Вход отменён."; }
        if (!code.matches("[A-Za-z0-9_.-]{1,64}")) throw new Fail(400, "invalid");
        attempt.put("status", "done").put("identity", code);
        return "Вход выполнен. Вернитесь в приложение.";
    }

    JSONObject googleFinish(JSONObject b) throws Exception {
        String id = b.optString("attempt");
        JSONObject attempt = attempts.get(id);
        if (attempt == null) throw new Fail(403, "denied");
        if (attempt.getLong("createdAt") + 10 * MINUTE < now()) { attempts.remove(id); throw new Fail(410, "expired"); }
        String verifier = b.optString("verifier");
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (!verifier.matches(TOKEN) || !challenge.equals(attempt.getString("challenge")) || attempt.getString("status").equals("denied")) {
            attempts.remove(id);
            throw new Fail(403, "denied");
        }
        if (attempt.getString("status").equals("pending")) return new JSONObject().put("pending", true);
        attempts.remove(id);
        String identity = attempt.getString("identity"), email = identity.toLowerCase() + "@google.example";
        JSONObject a = byEmail(email);
        if (a == null) a = newAccount(email, identity, attempt.getString("ageBand"), null).put("verified", true);
        return newSession(a, attempt.getString("device"));
    }

    // ---- e-mail accounts -----------------------------------------------------------------------

    JSONObject register(JSONObject b) throws Exception {
        String email = email(b.optString("email")), password = password(b), name = b.optString("name");
        String band = b.optString("ageBand");
        if (!email.matches("[^@\\s]{1,64}@[^@\\s]{1,255}") || email.length() > 320) throw new Fail(400, "email_invalid");
        if (name.length() > 100 || !clean(name, 100).equals(name)) throw new Fail(400, "name_invalid");
        JSONObject old = byEmail(email), consent = consents.get(b.optString("parentConsentCode"));
        if (old != null && old.getBoolean("verified")) throw new Fail(409, "email_taken");
        if (consent != null && !consent.getString("ageBand").equals(band)) consent = null;
        if (caps.getBoolean("parentalConsent")) {
            if (band.isEmpty()) throw new Fail(403, "age_required");
            if (!band.equals("adult") && consent == null) throw new Fail(403, "parent_consent_required");
        }
        if (old != null) accounts.remove(old.getString("id"));
        setPassword(newAccount(email, name, band, consent), password);
        sendCode("verify:", email);
        return new JSONObject().put("next", "verify");
    }

    static String email(String raw) { return raw == null ? "" : raw.trim().toLowerCase(); }

    static String password(JSONObject b) throws Fail {
        String password = b.optString("password");
        if (password.length() < 8 || password.length() > 200) throw new Fail(400, "password_weak");
        return password;
    }

    static JSONObject setPassword(JSONObject a, String password) throws Exception {
        String salt = hex(16);
        return a.put("salt", salt).put("hash", hash(salt, password));
    }

    static String hash(String salt, String password) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    void sendCode(String kind, String email) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(kind + email, code);
        lastCode.put(email, code);
    }

    boolean useCode(String kind, JSONObject a, String code) throws JSONException {
        String key = kind + a.getString("email");
        if (code.isEmpty() || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    // ---- parental consent -----------------------------------------------------------------------

    String consent(String band, boolean adsApproved) throws Exception {
        if (!band.matches("under6|under13|13to17")) throw new Fail(400, "invalid");
        String code = token();
        consents.put(code, new JSONObject().put("ageBand", band).put("adsApproved", adsApproved));
        return code;
    }

    /** The parent's page: pick whether ads are allowed, then read the code to type into the app. */
    Object notice(Map<String, String> q) throws Exception {
        String band = q.getOrDefault("ageBand", "");
        if (q.containsKey("ads"))
            return "Код согласия родителя: <code>" + consent(band, "true".equals(q.get("ads"))) + "</code>";
        if (!band.matches("under6|under13|13to17")) throw new Fail(400, "invalid");
        String self = "/v1/parental-consent/notice?ageBand=" + band + "&ads=";
        return "Согласие родителя (стенд). Возрастная группа: " + band + ".<p><a href=\"" + self + "true\">Согласен, с рекламой</a>"
                + "<p><a href=\"" + self + "false\">Согласен, без рекламы</a>";
    }

    // ---- cloud progress -------------------------------------------------------------------------

    JSONObject meta(String account) throws JSONException {
        JSONObject stored = progress.get(account);
        if (stored == null) return new JSONObject().put("revision", "none").put("sha256", "").put("bytes", 0).put("updatedAt", 0);
        JSONObject meta = new JSONObject(stored.toString());
        meta.remove("backup");
        return meta;
    }

    JSONObject saveProgress(String account, JSONObject b) throws Exception {
        if (!b.optString("revision").equals(meta(account).getString("revision"))) throw new Fail(409, "cloud_conflict");
        if (!(b.opt("backup") instanceof String)) throw new Fail(400, "invalid");
        String backup = b.getString("backup");
        byte[] bytes = backup.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BACKUP) throw new Fail(413, "cloud_too_large");
        try { new JSONObject(backup); } catch (JSONException e) { throw new Fail(400, "cloud_invalid"); }
        progress.put(account, new JSONObject().put("revision", hex(16)).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("bytes", bytes.length).put("updatedAt", now()).put("backup", backup));
        return meta(account);
    }

    // ---- AI conversation ------------------------------------------------------------------------

    /** A plain stand-in: the answer is built from what was sent. */
    JSONObject ai(JSONObject s, String action, JSONObject b) throws JSONException {
        JSONObject out = new JSONObject().put("schema", 1).put("action", action);
        if (action.equals("status")) return out.put("available", true);
        String said = b.optString("text", b.optString("message", b.optString("input", "")));
        return out.put("reply", "Стенд получил: " + (said.isEmpty() ? clean(b.toString(), 200) : clean(said, 200))).put("echo", b);
    }

    // ---- small helpers --------------------------------------------------------------------------

    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String hex(int randomBytes) {
        byte[] bytes = new byte[randomBytes];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte v : bytes) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    static String clean(String s, int max) {
        String c = s == null ? "" : s.replaceAll("[\\x00-\\x1f\\x7f]", " ");
        return c.length() > max ? c.substring(0, max) : c;
    }
}
