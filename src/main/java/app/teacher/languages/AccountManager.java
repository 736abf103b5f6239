package app.teacher.languages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.teacher.util.AppHelpers;

/**
 * The account: its stored state, the account service calls and the sign-in flow.
 */
public final class AccountManager {
    public final MainActivity activity;
    /**
     * listener hears every change; restoreListener receives a loaded cloud backup.
     */
    public final MainActivityCallback listener, restoreListener;
    /**
     * The account state lives in its own file, key "state", and is only ever replaced whole.
     */
    public final SharedPreferences prefs;
    /**
     * The account service base, without a trailing slash; "" turns the service off.
     */
    public final String serviceUrl = "https://accounts.example";
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable pollTask = this::pollPending;
    public final SecureRandom random = new SecureRandom();
    /**
     * Set while an account task runs; the task itself clears it.
     */
    public final AtomicBoolean refreshing = new AtomicBoolean();
    public volatile HttpURLConnection connection;
    /**
     * Guarded by this. Replaced, never changed in place.
     */
    public JSONObject state;
    /**
     * Raised for every new task and by cancel(); a task whose number is no longer current drops
     * its result.
     */
    public volatile int generation;
    public volatile String phase, error = "";
    /**
     * sealed: the stored state could not be read, so every account action is refused until a
     * whole new state is stored. enabled: in the foreground, so polling may run.
     */
    public volatile boolean sealed, disposed, enabled;
    /**
     * Service policy, refreshed by checkCapabilities(); written under this lock.
     */
    public volatile boolean signInEnabled = true, admissionOpen = true, parentalConsentRequired = true;

    public AccountManager(MainActivity activity, MainActivityCallback listener, MainActivityCallback restoreListener) {
        this.activity = activity;
        this.listener = listener;
        this.restoreListener = restoreListener;
        prefs = activity.getSharedPreferences("teacher-account", Context.MODE_PRIVATE);
        JSONObject stored;
        try { stored = new JSONObject(prefs.getString("state", "{}")); } catch (JSONException e) { stored = new JSONObject(); sealed = true; }
        state = stored;
        phase = !accountId().isEmpty() ? "signed_in" : state.has("pending") ? "waiting" : "guest";
    }

    /**
     * The signed-in account's id, or "" without a session.
     */
    public synchronized String accountId() {
        JSONObject profile = state.optJSONObject("profile");
        return profile == null || state.optString("session").isEmpty() ? "" : profile.optString("id");
    }

    /**
     * The "account" event and accountStatus(). Session, verifier and consent code stay out.
     */
    public synchronized String statusJson() {
        try {
            JSONObject profile = state.optJSONObject("profile"), admission = state.optJSONObject("admission");
            JSONObject status = new JSONObject().put("phase", phase).put("error", error).put("busy", refreshing.get())
                .put("configured", !serviceUrl.isEmpty()).put("sealed", sealed).put("signInEnabled", signInEnabled)
                .put("admissionOpen", admissionOpen).put("parentalConsentRequired", parentalConsentRequired)
                .put("accountId", accountId()).put("signedIn", isReady()).put("waiting", state.has("pending"))
                .put("hasAccess", hasAccess()).put("adFree", hasAdFree()).put("expiresAt", state.optLong("expiresAt"))
                .putOpt("cloud", state.optJSONObject("cloud")).putOpt("devices", state.optJSONObject("devices"));
            if (profile != null) status.put("profile", new JSONObject().put("id", profile.optString("id")).put("name", profile.optString("name"))
                .put("email", profile.optString("email")).put("adFreeUntil", profile.optLong("adFreeUntil")));
            if (admission != null) status.put("admission", new JSONObject().put("ageBand", admission.optString("ageBand"))
                .put("approved", admission.optBoolean("approved")));
            return status.toString();
        } catch (Exception e) { return "{\"phase\":\"error\",\"error\":\"status\",\"busy\":false}"; }
    }

    /**
     * Tells MainActivity, which sends the "account" event or switches to the new account.
     */
    public void notifyChanged() {
        if (!disposed) listener.activity.accountChanged(accountId());
    }

    /**
     * Stores a complete new state with commit() and swaps it in. Throws when storage fails.
     */
    public synchronized void seal(JSONObject next) throws IOException {
        if (!prefs.edit().putString("state", next.toString()).commit()) throw new IOException("storage");
        state = next;
        sealed = false;
    }

    public synchronized boolean saveIfCurrent(JSONObject next, int generation) throws IOException {
        if (disposed || generation != this.generation) return false;
        seal(next);
        return true;
    }

    /**
     * Forgets the stored account state. Learning data of the account stays.
     */
    public synchronized void clearStorage() throws IOException {
        seal(new JSONObject());
    }

    public synchronized void setError(Exception e) {
        error = e instanceof AuthException ? ((AuthException) e).code : e instanceof JSONException ? "server" : "network";
        phase = "error";
    }

    /**
     * One call to the account service: JSON in and out, the session as a Bearer token when given.
     * A {"error":code} answer is thrown as AuthException(code); an empty success body reads as {}.
     */
    public JSONObject request(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
        connection = c;
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String text;
            // 16 MiB leaves room for an 8 MiB backup sent as an escaped JSON string.
            try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
                text = in == null ? "" : new String(AppHelpers.readBytesLimited(in, 16 * 1024 * 1024), StandardCharsets.UTF_8);
            }
            if (ok) return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String code = "";
            try { code = new JSONObject(text).optString("error"); } catch (JSONException ignored) {}
            throw new AuthException(code.isEmpty() ? "server" : code);
        } finally { c.disconnect(); connection = null; }
    }

    /**
     * Reads the service policy. parentalConsent without the parent service cannot work.
     */
    public void checkCapabilities() throws Exception {
        JSONObject answer = request("GET", "/v1/capabilities", null, null);
        if (answer.optInt("schema") != 1) throw new AuthException("server");
        boolean signIn = answer.getBoolean("signIn"), admission = answer.getBoolean("admission"), consent = answer.getBoolean("parentalConsent");
        synchronized (this) { signInEnabled = signIn; admissionOpen = admission; parentalConsentRequired = consent; }
        if (consent && !answer.getBoolean("parentService")) throw new AuthException("parent_service_unavailable");
    }

    /**
     * A copy of the stored admission ({ageBand[, parentConsentCode, approved]}), or {}.
     */
    public synchronized JSONObject admissionPayload() throws JSONException {
        JSONObject admission = state.optJSONObject("admission");
        return admission == null ? new JSONObject() : new JSONObject(admission.toString());
    }

    /**
     * Checks a session answer {session, expiresAt, profile} as the refresh does and, while gen is
     * current, stores it as the new state with the admission kept.
     */
    public void applySession(JSONObject result, int gen) throws Exception {
        String session = result.getString("session");
        JSONObject profile = result.getJSONObject("profile");
        long now = System.currentTimeMillis(), expiresAt = result.getLong("expiresAt");
        if (parentalConsentRequired && !hasParentalAdsApproval(profile)) throw new AuthException("age_required");
        // The id names the account's preferences file and folder.
        if (session.isEmpty() || !profile.getString("id").matches("[A-Za-z0-9_-]{1,64}") || profile.getString("name").length() > 100
            || profile.getString("email").length() > 320 || profile.optLong("adFreeUntil", 0L) < 0L
            || expiresAt <= now || expiresAt > now + 2678400000L) throw new AuthException("server");
        synchronized (this) {
            if (disposed || gen != generation) return;
            seal(new JSONObject().put("session", session).put("profile", profile).put("expiresAt", expiresAt)
                .put("entitlementCheckedAt", now).putOpt("admission", state.optJSONObject("admission")));
            phase = "signed_in";
            error = "";
        }
    }

    /**
     * Asks the service whether the pending Google sign-in has finished. An attempt older than ten
     * minutes is dropped; while another task runs, it asks again in 2 s.
     */
    public void pollPending() {
        JSONObject pending;
        int gen;
        synchronized (this) {
            pending = state.optJSONObject("pending");
            if (pending == null || disposed || !enabled || serviceUrl.isEmpty()) return;
            gen = generation;
            if (pending.optLong("until") < System.currentTimeMillis()) {
                try { seal(new JSONObject().putOpt("admission", state.optJSONObject("admission"))); phase = "guest"; error = "expired"; }
                catch (Exception e) { phase = "error"; error = "storage"; }
                pending = null;
            }
        }
        if (pending == null) notifyChanged();
        else if (refreshing.compareAndSet(false, true)) executor.execute(new AuthFinishTask(this, pending, gen));
        else { handler.removeCallbacks(pollTask); handler.postDelayed(pollTask, 2000); }
    }

    /**
     * "Done in the browser": asks at once instead of waiting for the next poll.
     */
    public void proceed() {
        handler.removeCallbacks(pollTask);
        pollPending();
    }

    /**
     * Abandons whatever runs and signs out locally; only the age-gate admission is kept.
     */
    public void cancel() {
        synchronized (this) {
            ++generation;
            handler.removeCallbacks(pollTask);
            try { seal(new JSONObject().putOpt("admission", state.optJSONObject("admission"))); phase = "guest"; error = ""; }
            catch (Exception e) { phase = "error"; error = "storage"; }
        }
        notifyChanged();
    }

    /**
     * Signed in with a session that has not expired.
     */
    public synchronized boolean isReady() {
        return !sealed && !disposed && !accountId().isEmpty() && state.optLong("expiresAt") > System.currentTimeMillis();
    }

    /**
     * The age gate is passed: signed in, or a band chosen that needs no parental consent or has it.
     */
    public synchronized boolean hasAccess() {
        JSONObject admission = state.optJSONObject("admission");
        String band = admission == null ? "" : admission.optString("ageBand");
        return !admissionOpen || isReady() || !band.isEmpty() && (!parentalConsentRequired || "adult".equals(band) || admission.optBoolean("approved"));
    }

    public boolean hasAdFree() {
        return adFreeUntil() > System.currentTimeMillis();
    }

    public synchronized long adFreeUntil() {
        JSONObject profile = state.optJSONObject("profile");
        return profile == null ? 0L : profile.optLong("adFreeUntil", 0L);
    }

    /**
     * Ads may be shown: no parental lock, an adult, or a parent who allowed ads.
     */
    public synchronized boolean adsEligible() {
        JSONObject profile = state.optJSONObject("profile");
        return !parentalConsentRequired || "adult".equals(ageBand()) || profile != null && profile.optBoolean("adsApproved");
    }

    /**
     * The account's band, else the admission's, else "unset".
     */
    public synchronized String ageBand() {
        JSONObject profile = state.optJSONObject("profile"), admission = state.optJSONObject("admission");
        String band = profile == null ? "" : profile.optString("ageBand");
        if (band.isEmpty() && admission != null) band = admission.optString("ageBand");
        return band.isEmpty() ? "unset" : band;
    }

    /**
     * A parental ads decision is recorded (either way), or the profile is an adult's.
     */
    public static boolean hasParentalAdsApproval(JSONObject profile) {
        return profile.opt("adsApproved") instanceof Boolean || "adult".equals(profile.optString("ageBand"));
    }

    public static String sha256Hex(byte[] data) throws Exception {
        return VoicePackManager.sha256Hex(data);
    }

    /**
     * The device label the service shows in the session list.
     */
    public static String deviceName() {
        return AppHelpers.sanitizeAndTruncate(Build.MANUFACTURER + " " + Build.MODEL, 100);
    }

    /**
     * Reads (purchaseToken null) or submits a purchase on the service through BillingSyncTask.
     * The request is answered billing_busy while another account task runs.
     */
    public void verifyPurchase(String purchaseToken, PurchaseRequest request) {
        String session, account;
        synchronized (this) { session = state.optString("session"); account = accountId(); }
        String refused = sealed || disposed || serviceUrl.isEmpty() || account.isEmpty() ? "billing_verification"
            : !refreshing.compareAndSet(false, true) ? "billing_busy" : null;
        if (refused != null) {
            PlayMonetization.postVerify(request.code, request.startedAt, request.monetization, request.productId, "{\"error\":\"" + refused + "\"}");
            return;
        }
        executor.execute(new BillingSyncTask(this, purchaseToken, session, account, ++generation, request, 0));
    }
}
