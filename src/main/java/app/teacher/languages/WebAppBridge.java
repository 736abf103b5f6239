/*
 * Exposes the app's native features to a WebView page through methods the page calls directly.
 * Each method does one of three things: it answers at once from a manager's status or stored
 * preferences; it validates its input, claims that manager's busy or refreshing flag and queues a
 * background task; or it posts a numbered task to the activity's handler or UI thread. The
 * managers reached through the activity hold all shared state, and the bridge keeps none of its
 * own. Account-scoped calls check the caller's account id under the AccountManager lock and bump
 * its generation counter before queuing work.
 */
package app.teacher.languages;

import android.content.Context;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;

import com.google.android.gms.internal.play_billing.g0_2;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import common.AgeBand;
import org.json.JSONArray;
import org.json.JSONObject;
import text.Texts;

/**
 * Stateless apart from the activity reference, so every call goes through the activity's manager
 * fields.
 */
public final class WebAppBridge {

    /**
     * Each manager used below is read from this field on every call rather than cached, so the
     * bridge always sees the activity's current instances.
     */
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public String getServerUrl() { return ""; }

    @JavascriptInterface
    public void configureServer(String url, String token) {
        // The url and token arguments are ignored and nothing is stored; the page only receives a
        // fixed message event.
        activity.event("message", "Доступны только загрузки моделей и обновлений.");
    }

    @JavascriptInterface
    public void checkUpdates() { activity.updates.startCheck(); }

    @JavascriptInterface
    public void downloadUpdate() {
        UpdateManager u = activity.updates;
        // Returns without any change while an install is running or another update task holds the
        // busy flag. compareAndSet claims the flag atomically, so two quick taps can queue at most
        // one task. The flag stays claimed and passes to the queued task.
        if (u.installing || !u.busy.compareAndSet(false, true)) return;
        u.cancelled = false;
        u.error = "";
        // The numeric argument selects the UpdateTask's mode; installUpdate passes 2 to the same
        // class.
        u.worker.execute(new UpdateTask(u, 1));
    }

    @JavascriptInterface
    public void installUpdate() {
        UpdateManager u = activity.updates;
        if (!u.installing && u.busy.compareAndSet(false, true)) {
            u.cancelled = false;
            u.error = "";
            // The phase is published before queuing, so the page shows the verifying state even if
            // the task starts late.
            u.phase = "verifying";
            u.pushState();
            u.worker.execute(new UpdateTask(u, 2));
        }
    }

    @JavascriptInterface
    public void cancelUpdate() {
        UpdateManager u = activity.updates;
        // The flag is set before the disconnect so a running task that sees its connection fail
        // can also see the cancel request.
        u.cancelled = true;
        // The connection field is read once into a local, so the null check and the disconnect act
        // on the same object even if the task replaces or clears the field in between.
        HttpURLConnection connection = u.activeConnection;
        if (connection != null) connection.disconnect();
    }

    @JavascriptInterface
    public void autoCheckUpdates() { activity.updates.checkIfDue(); }

    @JavascriptInterface
    public void configureUpdates(String url, boolean enabled, boolean autoDownload) {
        UpdateManager u = activity.updates;
        // Settings stay unchanged while an update task runs, and no state is pushed in that case.
        if (u.busy.get()) return;
        try {
            String manifestUrl = url.trim();
            // A blank or whitespace-only argument falls back to the built-in manifest address. A
            // null argument throws at trim and ends in the "url" error below.
            if (manifestUrl.isEmpty()) {
                manifestUrl = "https://downloads.example/updates/manifest.json";
            }
            // parseManifestUrl throws on a rejected URL before any preference is written, so the stored
            // settings stay as they were and the page gets error "url".
            UpdateManager.parseManifestUrl(manifestUrl);
            // A different manifest invalidates the cached offer and downloaded file.
            if (!manifestUrl.equals(u.prefs.getString("url", ""))) {
                // The in-memory offer, the cached file and the stored offer, verified and success
                // markers are all dropped, and lastCheck is reset to 0.
                u.offer = null;
                u.cachedApkFile().delete();
                u.prefs.edit().remove("offer").remove("verifiedApk").remove("lastSuccess")
                        .putLong("lastCheck", 0L).apply();
            }
            // apply writes asynchronously, so a read right after this returns the new values from
            // memory even before they reach disk.
            u.prefs.edit().putString("url", manifestUrl).putBoolean("autoCheck", enabled)
                    .putBoolean("autoDownload", autoDownload).apply();
            u.error = "";
            u.phase = "saved";
        } catch (Exception e) {
            u.error = "url";
            u.phase = "error";
        }
        // Runs on both the saved and the error path, so the page always gets the outcome.
        u.pushState();
    }

    @JavascriptInterface
    public void acceptServerRevision() {}

    @JavascriptInterface
    public void accountEmail(String mode, String email, String password, String code, String displayName) {
        AccountManager a = activity.accounts;
        // matches tests the whole string, so mode must be exactly one of the five listed values;
        // "login2" or "reset" is rejected. These early returns send no notification.
        if (a.sealed || a.serviceUrl.isEmpty() || !mode.matches("login|register|verify|reset/start|reset/finish"))
            return;
        // Only one account request runs at a time. The checks above run first so that a rejected
        // call never holds the flag.
        if (!a.refreshing.compareAndSet(false, true)) return;
        // The incremented generation is captured and handed to the task, tagging this request as
        // the newest.
        final int generation = ++a.generation;
        a.error = "";
        a.phase = "starting";
        a.notifyChanged();
        a.executor.execute(new AccountTask(a, mode, email, password, code, displayName,
                generation));
    }

    @JavascriptInterface
    public void accountSignIn() {
        AccountManager a = activity.accounts;
        // Google sign-in also needs signInEnabled, unlike the email flow above.
        if (a.sealed || !a.signInEnabled || a.serviceUrl.isEmpty()) return;
        if (!a.refreshing.compareAndSet(false, true)) return;
        int generation = ++a.generation;
        a.error = ""; a.phase = "starting"; a.notifyChanged();
        a.executor.execute(new StartGoogleAuthTask(a, generation));
    }

    @JavascriptInterface
    public void accountContinue() { activity.accounts.proceed(); }

    @JavascriptInterface
    public void accountCancel() { activity.accounts.cancel(); }

    @JavascriptInterface
    public void accountAge(String ageBand) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            // Under the lock: no sealed state, no running request, no signed-in account, and an
            // open admission. The band must be known to AgeBand or be the literal "under6".
            if (a.sealed || a.refreshing.get() || !a.accountId().isEmpty() || !a.admissionOpen
                    || (!AgeBand.isKnown(ageBand) && !"under6".equals(ageBand))) return;
            try {
                // Seals state holding only an admission object with the chosen band. If sealing
                // throws, error becomes "storage" and phase keeps its old value.
                a.seal(new JSONObject().put("admission", new JSONObject()
                        .put("ageBand", ageBand)));
                a.error = ""; a.phase = "guest";
            } catch (Exception e) {
                a.error = "storage";
            }
            // Listeners are notified on success and failure alike, still inside the lock.
            a.notifyChanged();
        }
    }

    @JavascriptInterface
    public void accountParentNotice() {
        // Runs BridgeUiTask case 0 on the UI thread instead of the handler used elsewhere.
        activity.runOnUiThread(new BridgeUiTask(this, 0));
    }

    @JavascriptInterface
    public void accountParentCode(String code) {
        AccountManager a = activity.accounts;
        if (a.sealed || !a.admissionOpen || a.serviceUrl.isEmpty()) return;
        if (!a.refreshing.compareAndSet(false, true)) return;
        // Unlike the other queued account calls, phase is left unchanged here; only the error is
        // cleared.
        int generation = ++a.generation; a.error = ""; a.notifyChanged();
        a.executor.execute(new AccountActionTask(a, code, generation, 1));
    }

    @JavascriptInterface
    public void accountLogout() {
        AccountManager a = activity.accounts;
        // The session is copied under the lock before cancel runs, so the value sent to the server
        // is the one held before cancelling.
        String session; synchronized (a) { session = a.state.optString("session", ""); }
        a.cancel();
        // cancel always runs. The logout request goes out only when a session existed and the
        // state is not sealed.
        if (!session.isEmpty() && !a.sealed) a.executor.execute(new BackgroundTask(a, 0, session));
    }

    @JavascriptInterface
    public void accountDelete() {
        AccountManager a = activity.accounts;
        // The refreshing flag is claimed before the session is read, so no other request can
        // change it in between.
        if (a.sealed || !a.refreshing.compareAndSet(false, true)) return;
        String session; synchronized (a) { session = a.state.optString("session", ""); }
        // With no session there is nothing to delete, so the flag is released here; otherwise it
        // would stay set and block every later account call.
        if (session.isEmpty()) { a.refreshing.set(false); return; }
        int generation = ++a.generation; a.error = ""; a.phase = "deleting"; a.notifyChanged();
        a.executor.execute(new AccountActionTask(a, session, generation, 2));
    }

    @JavascriptInterface
    public String accountStatus() {
        try {
            JSONObject status = new JSONObject(activity.accounts.statusJson());
            // adoptLegacy is true only for a non-empty signed-in id equal to the stored
            // legacyOwner. The isEmpty test keeps an empty id from matching an empty or missing
            // owner value.
            status.put("adoptLegacy", !activity.accounts.accountId().isEmpty() && activity.accounts.accountId()
                    .equals(activity.getSharedPreferences("teacher-profile-index",
                            Context.MODE_PRIVATE).getString("legacyOwner", "")));
            return status.toString();
        } catch (Exception e) { return "{}"; }
    }

    // Only the active account, matching the signed-in account, may read or write state.
    @JavascriptInterface
    public String loadAccountState(String accountId) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            // Both checks run under the account lock, so sign-in state cannot change between them.
            // A mismatch returns an empty string, not stored state.
            return accountId.equals(activity.activeAccount)
                    && accountId.equals(a.accountId()) ? loadState() : "";
        }
    }

    @JavascriptInterface
    public boolean saveAccountState(String accountId, String stateJson) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            // Short-circuit evaluation means saveState runs only when both ids match; otherwise
            // the call returns false without writing.
            return accountId.equals(activity.activeAccount)
                    && accountId.equals(a.accountId()) && saveState(stateJson);
        }
    }

    @JavascriptInterface
    public String loadAccountPackProgress(String accountId) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            // On mismatch this returns "{}", matching loadLanguagePackProgress's own default,
            // while loadAccountState returns "".
            return accountId.equals(activity.activeAccount)
                    && accountId.equals(a.accountId()) ? loadLanguagePackProgress() : "{}";
        }
    }

    @JavascriptInterface
    public boolean saveAccountPackProgress(String accountId, String progressJson) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            return accountId.equals(activity.activeAccount)
                    && accountId.equals(a.accountId())
                    && saveLanguagePackProgress(progressJson);
        }
    }

    @JavascriptInterface
    public boolean accountSync(String accountId, String operationId,
            String action, String stateJson, String revision) {
        // The operation id must be "sync-" followed only by digits, such as "sync-42". It is
        // checked before taking the lock.
        if (operationId == null || !operationId.matches("sync-[0-9]+")) return false;
        AccountManager a = activity.accounts;
        // The callback is built outside the lock with mode 1; aiConversation builds the same class
        // with mode 0.
        ResultCallback done = new ResultCallback(this, accountId,
                operationId, 1);
        synchronized (a) {
            // compareAndSet comes last in this condition, so the flag is claimed only after every
            // other check passes. Placed earlier, a failed check would leave it set.
            if (a.sealed || a.serviceUrl.isEmpty() || accountId == null || accountId.isEmpty()
                    || !accountId.equals(a.accountId()) || action == null
                    || !action.matches("status|save|load")
                    || !a.refreshing.compareAndSet(false, true)) return false;
            int generation = ++a.generation;
            String session = a.state.optString("session", "");
            // The revision comes from the caller here, whereas accountProgress reads it from
            // stored cloud state.
            a.executor.execute(new CloudProgressTask(a, generation, action, revision,
                    stateJson, session, accountId, done));
            // true only means the task was queued; its result reaches the page through the
            // callback.
            return true;
        }
    }

    @JavascriptInterface
    public boolean aiConversation(String accountId, String requestId, String action,
            String envelopeJson) {
        // The request id must be "ai-" plus 16 to 80 lowercase letters, digits or hyphens. The
        // account must be the active one before the lock is even taken.
        if (requestId == null || !requestId.matches("ai-[a-z0-9-]{16,80}")
                || accountId == null || !accountId.equals(activity.activeAccount)) return false;
        AccountManager a = activity.accounts;
        ResultCallback done = new ResultCallback(this, accountId, requestId, 0);
        synchronized (a) {
            if (a.sealed || a.serviceUrl.isEmpty() || accountId.isEmpty()
                    || !accountId.equals(a.accountId()) || action == null
                    || !action.matches("status|reply|live|review") || envelopeJson == null
                    || envelopeJson.getBytes(StandardCharsets.UTF_8).length > 65536
                    || !a.refreshing.compareAndSet(false, true)) return false;
            int generation = ++a.generation;
            String session = a.state.optString("session", "");
            // Same AccountTask class as accountEmail, built through another constructor with mode
            // 2 and the result callback.
            a.executor.execute(new AccountTask(a, generation, accountId, action, envelopeJson,
                    session, done, 2));
            return true;
        }
    }

    @JavascriptInterface
    public void accountProgress(String accountId, String action, String progressJson) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            if (a.sealed || a.serviceUrl.isEmpty() || accountId == null || accountId.isEmpty()
                    || !accountId.equals(a.accountId()) || action == null
                    || !action.matches("status|save|load|delete")
                    || !a.refreshing.compareAndSet(false, true)) return;
            int generation = ++a.generation;
            String session = a.state.optString("session", "");
            JSONObject cloud = a.state.optJSONObject("cloud");
            // The revision comes from the stored cloud object. optString without a default gives
            // "" when the key is absent, and a missing cloud object also gives "".
            String revision = cloud == null ? "" : cloud.optString("revision");
            // Unlike accountSync, this publishes a busy phase so the page can show progress.
            a.error = ""; a.phase = "cloud_busy"; a.notifyChanged();
            a.executor.execute(new AccountTask(a, generation, action, revision, progressJson,
                    session, accountId, 0));
        }
    }

    @JavascriptInterface
    public void accountSessions(String accountId, String action, String sessionId) {
        AccountManager a = activity.accounts;
        synchronized (a) {
            // Maps the action to a path: "status" gives /v1/sessions, "others" gives
            // /v1/sessions/others, and "revoke" with exactly 32 lowercase hex characters gives
            // /v1/sessions/ plus that id. Anything else, including uppercase hex, gives null and
            // the call returns.
            String path = "status".equals(action) ? "/v1/sessions" : "others".equals(action)
                    ? "/v1/sessions/others" : "revoke".equals(action)
                    && sessionId != null && sessionId.matches("[a-f0-9]{32}")
                    ? "/v1/sessions/" + sessionId : null;
            if (a.sealed || a.serviceUrl.isEmpty() || accountId == null || accountId.isEmpty()
                    || !accountId.equals(a.accountId()) || path == null
                    || !a.refreshing.compareAndSet(false, true)) return;
            int generation = ++a.generation;
            String session = a.state.optString("session", "");
            a.error = ""; a.phase = "sessions_busy"; a.notifyChanged();
            // The action, the chosen path and the captured session go to the task with mode 1.
            a.executor.execute(new BillingSyncTask(a, action, path, session, generation, accountId, 1));
        }
    }

    @JavascriptInterface
    public String languagePackStatus() { return activity.packs.buildStatusJson(); }

    @JavascriptInterface
    public String courseLevelStatus() { return activity.courseLevels.statusJson(); }

    @JavascriptInterface
    public void importCourseLevel() { activity.handler.post(new BridgeUiTask(this, 8)); }

    @JavascriptInterface
    public void downloadCourseLevel(String url) {
        // busy is a plain field checked and then set. The last error is cleared and status pushed
        // before the download is queued.
        LanguagePackInstaller l = activity.courseLevels; if (l.busy) return; l.busy = true; l.lastError = ""; l.notifyStatus();
        l.worker.execute(new BackgroundTask(l, 1, url));
    }

    @JavascriptInterface
    public void removeCourseLevel(String language, String levelId) {
        LanguagePackInstaller l = activity.courseLevels;
        // The language must be 2 or 3 lowercase letters and the level id must be in levelIds. Only
        // listed ids can name the file.
        if (language != null && language.matches("[a-z]{2,3}") && LanguagePackInstaller.levelIds.contains(levelId)) {
            File file = new File(new File(l.root, language), g0_2.g(levelId, ".json"));
            if (file.isFile()) file.delete();
            // Drop the language folder once its last level is gone.
            File parent = file.getParentFile();
            // list returns null when the folder is missing or unreadable, so only a folder that
            // exists and is empty is removed.
            String[] names = parent.list();
            if (names != null && names.length == 0) parent.delete();
            // Status is republished even when the level file did not exist.
            l.lastError = "";
            l.notifyStatus();
        }
    }

    @JavascriptInterface
    public void importLanguagePack() { activity.handler.post(new BridgeUiTask(this, 4)); }

    @JavascriptInterface
    public void downloadLanguagePack(String url) {
        LanguagePackManager m = activity.packs;
        // Same busy guard as course levels. Download mode 4 goes to BackgroundTask with this
        // manager.
        if (m.busy) return;
        m.busy = true; m.error = ""; m.publishStatus();
        m.executor.execute(new BackgroundTask(m, 4, url));
    }

    @JavascriptInterface
    public String loadLanguagePackProgress() {
        // Returns "{}" when nothing has been saved.
        return activity.prefs.getString("languagePackProgress", "{}");
    }

    @JavascriptInterface
    public boolean saveLanguagePackProgress(String json) {
        // The size is capped at 2097152 UTF-8 bytes, which is 2 MiB.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 2097152)
            return false;
        try {
            JSONObject progress = new JSONObject(json);
            // At most 240 top-level language keys are allowed.
            if (progress.length() > 240) return false;
            for (Iterator<String> i = progress.keys(); i.hasNext(); ) {
                String language = i.next();
                // Every key must be 2 or 3 lowercase letters with a JSON object value. {"en":{}}
                // passes, while {"EN":{}} or {"en":5} fails. The caller's string is stored as
                // given, not re-serialized.
                if (!language.matches("[a-z]{2,3}")
                        || !(progress.get(language) instanceof JSONObject)) return false;
            }
            // commit writes synchronously and returns whether the write succeeded, which becomes
            // the result for the page.
            return activity.prefs.edit().putString("languagePackProgress", json).commit();
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void removeLanguagePack(String language) {
        LanguagePackManager m = activity.packs;
        if (language != null && language.matches("[a-z]{2,3}")) {
            // Packs are single files named after the language in packsDir; neural voices and voice
            // packs are whole folders.
            File file = new File(m.packsDir, language.concat(".json"));
            if (file.isFile()) file.delete();
            m.error = "";
            m.publishStatus();
        }
    }

    /**
     * Returns an empty string when no state is stored.
     */
    @JavascriptInterface public String loadState() { return activity.prefs.getString("state", ""); }

    // Accepts state versions 1 to 8 only.
    @JavascriptInterface
    public boolean saveState(String json) {
        // The size is capped at 8388608 UTF-8 bytes, which is 8 MiB.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 8388608)
            return false;
        try {
            JSONObject parsed = new JSONObject(json);
            // getInt throws when version is missing or not numeric, and the catch turns that into
            // false.
            int version = parsed.getInt("version");
            if (version != 1 && version != 2 && version != 3 && version != 4
                    && version != 5 && version != 6 && version != 7 && version != 8)
                return false;
            return activity.prefs.edit().putString("state", json).commit();
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface public String modelStatus() { return activity.models.statusJson(); }

    /** Télécharge un modèle si son identifiant est valide et qu'aucune tâche n'est en cours. */
    @JavascriptInterface
    public void downloadModel(String id) {
        ModelStore m = activity.models;
        try {
            // An id that checkModelId rejects ends the call silently, with no status push and
            // without touching the busy flag.
            m.checkModelId(id);
        } catch (Exception e) {
            return;
        }
        // The flag is claimed only after validation, so a bad id never blocks later downloads.
        if (!m.busy.compareAndSet(false, true)) return;
        m.cancelled = false;
        m.error = "";
        // These fields are reset before the push, so the page never shows a previous model's
        // percent or error under the new id.
        m.modelId = id;
        m.percent = 0;
        m.phase = "downloading";
        m.pushStatus();
        // Mode 0 downloads; removeModel uses mode 1 on the same class.
        m.executor.execute(new ModelDownloader(m, id, 0));
    }

    @JavascriptInterface
    public void cancelModel() {
        ModelStore m = activity.models;
        m.cancelled = true;
        HttpURLConnection connection = m.connection;
        if (connection != null) connection.disconnect();
    }

    @JavascriptInterface
    public void removeModel(String id) {
        ModelStore m = activity.models;
        // Removal shares the download busy flag, so it cannot run during a download. The id is not
        // checked here before being passed on.
        if (!m.busy.compareAndSet(false, true)) return;
        m.executor.execute(new ModelDownloader(m, id, 1));
    }

    @JavascriptInterface
    public void downloadNeuralVoice(String url) {
        // Same busy-flag pattern as the other pack downloads, with mode 7.
        LanguagePackInstaller2 i = activity.neuralVoices; if (i.busy) return; i.busy = true;
        i.error = ""; i.notifyStatus(); i.executor.execute(new BackgroundTask(i, 7, url));
    }

    @JavascriptInterface public String neuralVoiceStatus() { return activity.neuralVoices.statusJson(); }

    @JavascriptInterface public void importNeuralVoice() { activity.handler.post(new BridgeUiTask(this, 5)); }

    @JavascriptInterface
    public void removeNeuralVoice(String language) {
        // Neural speech is cancelled and a release is queued when the engine is still open. This
        // happens before the language check, so even an invalid language stops playback.
        if (activity.neuralTts != null) {
            TtsEngine tts = activity.neuralTts;
            tts.cancel();
            if (!tts.closed) tts.executor.execute(new androidx.activity.NeuralVoiceReleaseTask(4, tts));
        }
        LanguagePackInstaller2 i = activity.neuralVoices;
        if (language != null && language.matches("[a-z]{2,3}")) {
            // The whole voice folder for the language is deleted.
            LanguagePackInstaller2.deleteRecursively(new File(i.voicesDir, language));
            i.error = "";
            i.notifyStatus();
        }
    }

    @JavascriptInterface public void importState() { activity.handler.post(new BridgeUiTask(this, 11)); }

    @JavascriptInterface
    public void importPersonalText() { activity.handler.post(new BridgeUiTask(this, 12)); }

    @JavascriptInterface
    public void exportState(String json) {
        // This limit counts UTF-16 characters, 8 × 1024 × 1024 = 8388608, not UTF-8 bytes as
        // saveState does.
        if (json.length() > 8 * 1024 * 1024) return;
        activity.handler.post(new MainActivityAction(this, json, 3));
    }

    @JavascriptInterface
    public void exportCorpus(String json) {
        if (json.length() > 8 * 1024 * 1024) return;
        activity.handler.post(new MainActivityAction(this, json, 4));
    }

    // --- lecture audio ---
    @JavascriptInterface
    public void speak(String text, String language, boolean slow) {
        // Case 0 speaks text. startTranslationListening reuses SpeechTask with case 1, where the
        // boolean carries the online flag instead of slow.
        activity.handler.post(new SpeechTask(this, text, language, slow, 0));
    }

    @JavascriptInterface
    public void speakAtRate(String text, String language, double rate) {
        // Case 1 passes a language. testNeuralVoice passes a voice id in the same slot with case
        // 0.
        activity.handler.post(new NeuralSpeakTask(this, text, language, rate, 1));
    }

    @JavascriptInterface
    public void testNeuralVoice(String text, String voiceId, double rate) {
        activity.handler.post(new NeuralSpeakTask(this, text, voiceId, rate, 0));
    }

    @JavascriptInterface
    public void speakPractice(String requestId, String text, boolean slow, String language) {
        activity.handler.post(new PracticeSpeakTask(this, requestId, text, slow, language));
    }

    @JavascriptInterface
    public void speakPracticeAtRate(String requestId, String text, double rate, String language) {
        activity.handler.post(new PracticeSpeakRateTask(this, requestId, text, rate, language));
    }

    // --- enregistrement vocal ---
    @JavascriptInterface
    public void toggleRecording() { activity.handler.post(new BridgeUiTask(this, 1)); }

    @JavascriptInterface
    public void playRecording() { activity.handler.post(new BridgeUiTask(this, 2)); }

    // --- enregistrements vocaux de pratique ---
    @JavascriptInterface
    public void recordPracticeVoice(String requestId) {
        activity.handler.post(new MainActivityAction(this, requestId, 2));
    }

    @JavascriptInterface
    public void pausePracticeVoice(String requestId) {
        activity.handler.post(new MainActivityAction(this, requestId, 0));
    }

    @JavascriptInterface
    public void playPracticeVoice(String requestId) {
        activity.handler.post(new MainActivityAction(this, requestId, 5));
    }

    @JavascriptInterface
    public void playPracticeVoiceRequest(String requestId, String callerId) {
        // The extra caller id goes with the request id to ActionRunnable case 5.
        activity.handler.post(
                new ActionRunnable(this, requestId, callerId, 5));
    }

    @JavascriptInterface
    public void stopPracticeVoice(String requestId) {
        activity.handler.post(new MainActivityAction(this, requestId, 11));
    }

    @JavascriptInterface
    public void clearPracticeVoice(String requestId) {
        activity.handler.post(new MainActivityAction(this, requestId, 8));
    }

    // --- enregistrements vocaux personnels ---
    @JavascriptInterface
    public String voiceDraftStatus(String code, String idsJson) {
        VoiceDraftStore drafts = activity.voiceDrafts;
        try {
            // If the id list cannot be parsed, the catch returns the fixed invalid status.
            JSONArray ids = VoiceDraftStore.parsePrompts(idsJson);
            JSONArray recorded = new JSONArray();
            long bytes = 0L;
            for (int i = 0; i < ids.length(); i++) {
                // Lists the positions of ids whose clip is an Ogg file and sums their sizes. With
                // ids ["a","b","c"] and only "b" recorded at 1200 bytes, total is 3, recorded is
                // [1] and bytes is 1200.
                File file = drafts.clipFile(code, ids.getString(i));
                if (VoiceDraftStore.isOggFile(file)) {
                    recorded.put(i);
                    bytes += file.length();
                }
            }
            JSONObject status = new JSONObject();
            status.put("code", code);
            status.put("total", ids.length());
            status.put("recorded", recorded);
            status.put("bytes", bytes);
            return status.toString();
        } catch (Exception e) {
            // The fallback keeps the usual status fields with empty values, so the page can read
            // it like a normal answer.
            return "{\"code\":\"\",\"total\":0,\"recorded\":[],\"bytes\":0,\"error\":\"invalid\"}";
        }
    }

    @JavascriptInterface
    public void recordVoiceDraft(String code, String prompt) {
        activity.handler.post(new ActionRunnable(this, code, prompt, 4));
    }

    @JavascriptInterface
    public void playVoiceDraft(String code, String prompt) {
        activity.handler.post(new ActionRunnable(this, code, prompt, 1));
    }

    @JavascriptInterface
    public void stopVoiceDraft() { activity.handler.post(new BridgeUiTask(this, 9)); }

    @JavascriptInterface
    public void removeVoiceDraft(String code, String prompt) {
        activity.handler.post(new ActionRunnable(this, code, prompt, 2));
    }

    @JavascriptInterface
    public void exportVoiceDraft(String code, String name, String license, String reviewer, String prompts) {
        activity.handler.post(new VoiceDraftExportTask(this, code, name, license, reviewer, prompts));
    }

    @JavascriptInterface
    public void stopAudio() {
        activity.handler.post(new BridgeUiTask(this, 10));
    }

    // --- écoute du traducteur ---
    @JavascriptInterface
    public void startTranslationListening(String key, String language, boolean online) {
        activity.handler.post(new SpeechTask(this, key, language, online, 1));
    }

    @JavascriptInterface
    public void stopTranslationListening() {
        activity.handler.post(new BridgeUiTask(this, 6));
    }

    @JavascriptInterface
    public void openTtsSettings() {
        activity.handler.post(new BridgeUiTask(this, 3));
    }

    @JavascriptInterface
    public void checkSystemVoice(String language, String requestId) {
        activity.handler.post(new ActionRunnable(this, language, requestId, 6));
    }

    @JavascriptInterface
    public void downloadTranslationSpeech(String language) {
        activity.handler.post(new MainActivityAction(this, language, 6));
    }

    @JavascriptInterface
    public void openVoiceSettings(String language) {
        activity.handler.post(new MainActivityAction(this, language, 9));
    }

    @JavascriptInterface
    public String translationSpeechStatus() {
        try {
            JSONObject status = new JSONObject();
            return status
                    .put("offline", Build.VERSION.SDK_INT >= 31
                            && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity))
                    .put("system", SpeechRecognizer.isRecognitionAvailable(activity))
                    .toString();
        } catch (Exception e) {
            // Any failure reports both recognizers as unavailable.
            return "{\"offline\":false,\"system\":false}";
        }
    }

    // --- étude guidée ---
    @JavascriptInterface
    public void tutorRequest(String requestId, String payloadJson) {
        // The request id and payload are ignored; the page receives only a fixed tutor-error
        // event.
        activity.event("tutor-error", "Облачные запросы отключены. Ответ сохраняется на устройстве.");
    }

    // --- sauvegarde JSON volontaire ---
    @JavascriptInterface
    public void uploadState(String json) {
        // Nothing is uploaded; the page receives a fixed server-error event.
        activity.event("server-error", "Используйте экспорт в файл.");
    }

    @JavascriptInterface
    public void downloadState() {
        activity.event("server-error", "Используйте импорт из файла.");
    }

    @JavascriptInterface
    public void exportPortfolio(String json) {
        if (json.length() > 8 * 1024 * 1024) return;
        activity.handler.post(new MainActivityAction(this, json, 1));
    }

    @JavascriptInterface
    public void importLibraryBook(String bookId) {
        // The book id must be "book-" plus 5 to 40 lowercase letters or digits, such as
        // "book-ab12c".
        if (bookId == null || !bookId.matches("book-[a-z0-9]{5,40}")) return;
        activity.handler.post(new MainActivityAction(this, bookId, 7));
    }

    @JavascriptInterface
    public void exportLibraryBook(String content, String fileName) {
        // content is capped at 2097152 UTF-8 bytes. A null file name stops the export.
        if (content == null || content.getBytes(StandardCharsets.UTF_8).length > 2097152 || fileName == null)
            return;
        // Slashes and backslashes become underscores, so "a/b\c.txt" becomes "a_b_c.txt". The
        // result then passes through Texts.truncate with a limit of 150.
        final String safeName = Texts.truncate(fileName.replace('/', '_').replace('\\', '_'), 150);
        activity.handler.post(new ActionRunnable(this, content, safeName, 0));
    }

    @JavascriptInterface
    public void exportPython(String fileName, String source) {
        // The name must match exactly, as in "teacher-python-lesson-07.py", and the source may be
        // at most 20000 characters.
        if (fileName == null || !fileName.matches("teacher-python-lesson-[0-9]{2}\\.py")
                || source == null || source.length() > 20000)
            return;
        // The source goes in the content slot and the name second, the same order
        // exportLibraryBook uses.
        activity.handler.post(new ActionRunnable(this, source, fileName, 3));
    }

    @JavascriptInterface public String updateStatus() { return activity.updates.stateJson(); }

    @JavascriptInterface public String monetizationStatus() { return activity.monetization.status(); }

    /**
     * Runs MainActivityAction case 10 on the UI thread instead of going through the handler.
     */
    @JavascriptInterface
    public void monetizationAction(String action) { activity.runOnUiThread(new MainActivityAction(this, action, 10)); }

    @JavascriptInterface
    public String voicePackStatus() { return activity.voicePacks.buildStatus(); }

    @JavascriptInterface
    public void downloadVoicePack(String url) {
        // Same single-flight guard through the busy field, with BackgroundTask mode 9.
        VoicePackManager v = activity.voicePacks; if (v.busy) return; v.busy = true; v.lastError = ""; v.pushStatus();
        v.executor.execute(new BackgroundTask(v, 9, url));
    }

    @JavascriptInterface public void importVoicePack() { activity.handler.post(new BridgeUiTask(this, 7)); }

    @JavascriptInterface
    public void removeVoicePack(String language) {
        VoicePackManager v = activity.voicePacks;
        if (language != null && language.matches("[a-z]{2,3}")) {
            // The language's entire folder is removed and the status is republished.
            VoicePackManager.deleteRecursively(new File(v.packsDir, language));
            v.lastError = "";
            v.pushStatus();
        }
    }
}
