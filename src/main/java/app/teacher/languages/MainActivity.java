/*
 * Hosts a bundled web page in a WebView and connects it to native Android services: per-account
 * storage, file picking and saving, speech output, microphone recording and playback, and imports
 * of language, voice, neural-voice and course-level packs. The page calls in through the
 * JavaScript bridge, and native results go back to it through event, which posts to the
 * main-thread handler and then runs dispatchEvent. Switching accounts swaps the preferences and
 * the voice-draft store, stops all audio and reloads the page. Speech requests try a recorded
 * voice-pack clip first, then a neural voice, then the system TextToSpeech engine. Each player and
 * recorder is held in a field, and callbacks compare their source with that field so late events
 * from a replaced object are ignored.
 */
package app.teacher.languages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.teacher.util.AppHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Host the page is loaded from; onCreate, handleBack and onNewIntent spell the same value out
     * directly, so a change here must be made there too.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Request codes shared by startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on them, so every value in this block must stay distinct.
     */
    private static final int EXPORT = 101;
    private static final int IMPORT = 102;
    private static final int MICROPHONE = 103;
    private static final int VOICE_MICROPHONE = 104;
    private static final int PACK_IMPORT = 105;
    private static final int VOICE_PACK_IMPORT = 106;
    private static final int NEURAL_VOICE_IMPORT = 107;
    private static final int VOICE_DRAFT_MICROPHONE = 108;
    private static final int VOICE_DRAFT_EXPORT = 109;
    private static final int COURSE_LEVEL_IMPORT = 110;
    private static final int PERSONAL_TEXT_IMPORT = 111;
    private static final int PYTHON_EXPORT = 112;
    private static final int LIBRARY_BOOK_IMPORT = 113;
    private static final int TRANSLATION_MICROPHONE = 114;
    /**
     * Upper bound for readLimited: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int PACK_PROGRESS_BYTES = 2 * 1024 * 1024;
    /**
     * Main-looper handler: event posts here so every WebView call runs on the UI thread, and the
     * recording cutoff and draft meter timers run here; onDestroy clears everything still queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so picker reads and writes queued here run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    AccountManager accounts;
    MonetizationBase monetization;
    UpdateManager updates;
    /**
     * Replaced when the account changes; volatile so a background thread reading it sees the new
     * reference.
     */
    volatile SharedPreferences prefs;
    /**
     * Empty string means no account; delayed results compare their target account with this value
     * and are dropped if it has changed.
     */
    volatile String activeAccount = "";
    ModelStore models;
    LanguagePackManager packs;
    LanguagePackInstaller courseLevels;
    VoicePackManager voicePacks;
    LanguagePackInstaller2 neuralVoices;
    TtsEngine neuralTts;
    SpeechController translationSpeech;
    volatile VoiceDraftStore voiceDrafts;
    TextToSpeech tts;
    /**
     * Language tag mapped to the best offline voice found by offlineVoice; it is cleared on
     * resume, on TTS re-initialisation and in checkSystemVoiceNow because installed voices can
     * change.
     */
    private final Map<String, Voice> voiceCache = new HashMap<>();
    private boolean ttsReady = false;
    private boolean ttsInitializing = false;
    private boolean keyboardVisible = false;
    /**
     * Incremented by each initializeTts; onTtsInitialized ignores callbacks carrying an older
     * number, so only the newest engine can mark TTS as ready.
     */
    private int ttsGeneration = 0;
    WebView web;
    /**
     * Text waiting for the save picker to return; onActivityResult takes it and clears it on both
     * success and cancellation.
     */
    String pendingExport;
    String pendingExportMessage;
    /**
     * Request id and account of an open library-book pick; reset to empty when the pick returns or
     * the account changes.
     */
    String pendingLibraryRequest = "";
    String pendingLibraryUid = "";
    private volatile int pendingRevision = -1;
    /**
     * Voice-draft export arguments kept between createVoiceDraftExport and the VOICE_DRAFT_EXPORT
     * result; clearPendingVoiceDraft resets all five together.
     */
    private String pendingDraftCode;
    private String pendingDraftName;
    private String pendingDraftLicense;
    private String pendingDraftReviewer;
    private String pendingDraftPrompts;
    /**
     * Recorder for the practice phrase written to recordingFile; the recording flag mirrors
     * whether it is running and is reported to the page.
     */
    private MediaRecorder recorder;
    /**
     * Recorder for the short practice voice clip in voiceFile, tied to the request id in voiceId.
     */
    private MediaRecorder voiceRecorder;
    private MediaPlayer player;
    /**
     * One player shared by voice-pack clips and neural-voice audio; sampleId is the page utterance
     * id to report to, and neuralAudioFile is the temporary file to delete once playback ends.
     */
    private MediaPlayer samplePlayer;
    private MediaPlayer voicePlayer;
    private MediaPlayer voiceDraftPlayer;
    /**
     * Draft recorder; voiceDraftPeak and voiceDraftMeterReads are reset when a draft starts, and
     * finishVoiceDraft reads them to detect silence.
     */
    public MediaRecorder voiceDraftRecorder;
    String voiceDraftText;
    String voiceDraftCode;
    private String sampleId;
    private File neuralAudioFile;
    String voiceId;
    private long voiceStarted;
    private long voiceDraftStarted;
    public int voiceDraftPeak;
    public int voiceDraftMeterReads;
    /**
     * True once finishPracticeVoice has accepted the recorded clip; playPracticeVoiceNow refuses
     * to play while it is false.
     */
    private boolean voiceClip;
    boolean recording = false;
    /**
     * WebView chrome client holding any pending page microphone request; onPause denies it and
     * onRequestPermissionsResult answers it.
     */
    private WebPermissionClient liveMicrophone;
    boolean foreground = true;
    /**
     * Set before opening the system speech settings so onResume rebuilds the TTS engine and sees
     * newly installed voices.
     */
    private boolean refreshTtsOnResume = false;

    /**
     * May be called from any thread; the work is moved to the UI thread because it touches the
     * WebView and the media objects.
     */
    void accountChanged(String accountId) {
        runOnUiThread(() -> onAccountChangedNow());
    }

    /**
     * The account recorded as legacyOwner and the empty account both use the root files directory,
     * so data written before accounts existed stays with them; other accounts get their own
     * subdirectory. Example: with legacyOwner "a1", "a1" maps to filesDir and "b2" maps to
     * filesDir/account-users/b2.
     */
    private File accountFiles(String account) {
        String firstOwner = getSharedPreferences("teacher-profile-index", MODE_PRIVATE)
                .getString("legacyOwner", "");
        if (account.isEmpty() || account.equals(firstOwner)) return getFilesDir();
        return new File(getFilesDir(), "account-users/" + account);
    }

    /**
     * The empty account uses the shared "teacher" file; any other account gets its own file. The
     * first time a named account is scoped while legacyOwner is still empty, its progress keys are
     * copied from the shared file and that account becomes legacyOwner, so this migration runs
     * once.
     */
    private SharedPreferences accountPreferences(String account) {
        if (account.isEmpty()) return getSharedPreferences("teacher", MODE_PRIVATE);
        SharedPreferences scoped = getSharedPreferences("teacher-user-" + account, MODE_PRIVATE);
        SharedPreferences index = getSharedPreferences("teacher-profile-index", MODE_PRIVATE);
        if (index.getString("legacyOwner", "").isEmpty()) {
            SharedPreferences legacy = getSharedPreferences("teacher", MODE_PRIVATE);
            SharedPreferences.Editor editor = scoped.edit();
            // Only these two keys move, and a key the scoped file already has is left as it is.
            for (String key : new String[] {"state", "languagePackProgress"}) {
                if (!scoped.contains(key) && legacy.contains(key)) {
                    editor.putString(key, legacy.getString(key, ""));
                }
            }
            // Both writes use synchronous commit; the owner is recorded only after the copy
            // commits, so a failed copy leaves legacyOwner empty and the next call tries again,
            // while either failure throws.
            if (!editor.commit() || !index.edit().putString("legacyOwner", account).commit()) {
                throw new IllegalStateException("Profile storage");
            }
        }
        return scoped;
    }

    /**
     * Runs on the UI thread under the accounts lock, so restoreAccountProgressNow sees
     * activeAccount and accountId change together. The same account only refreshes the status
     * shown by the page; a different account stops all capture and playback, swaps storage and
     * reloads the page.
     */
    void onAccountChangedNow() {
        if (accounts == null || web == null) return;
        if (monetization != null) monetization.accountChanged();
        synchronized (accounts) {
            String account = accounts.accountId();
            if (account.equals(activeAccount)) {
                event("account", accounts.statusJson());
                return;
            }
            if (translationSpeech != null) translationSpeech.cancelListening();
            pendingLibraryRequest = "";
            pendingLibraryUid = "";
            // Done before voiceDrafts is replaced, so a valid draft still being recorded is saved
            // into the previous account's store.
            finishVoiceDraft(true);
            releaseVoiceDraftPlayer();
            clearPracticeVoiceNow(null);
            stopRecording();
            stopSamplePlayer();
            stopPlayer();
            if (neuralTts != null) neuralTts.cancel();
            if (tts != null) tts.stop();
            clearPendingVoiceDraft();
            // Preferences are computed before the draft store is built; if the store throws, prefs
            // and activeAccount keep their old values.
            SharedPreferences accountPrefs = accountPreferences(account);
            try {
                voiceDrafts = new VoiceDraftStore(accountFiles(account));
            } catch (IOException unavailable) {
                throw new IllegalStateException("Profile recordings", unavailable);
            }
            prefs = accountPrefs;
            activeAccount = account;
            // Reloading makes the page read its state again from the new account's storage.
            web.loadUrl(ORIGIN + "/assets/index.html");
        }
    }

    /**
     * Calls the page hook only if it exists. The name is quoted but the payload is inserted as raw
     * script, so callers must pass a JavaScript literal; event does that, for example
     * event("keyboard", true) runs TeacherNativeEvent("keyboard",true).
     */
    void dispatchEvent(String eventName, String payload) {
        if (web == null) return;
        web.evaluateJavascript("window.TeacherNativeEvent && window.TeacherNativeEvent("
                + JSONObject.quote(eventName) + "," + payload + ")", null);
    }

    void restoreAccountProgress(String restoredAccount, String progress) {
        runOnUiThread(() -> restoreAccountProgressNow(restoredAccount, progress));
    }

    /**
     * Drops the restore if the account changed after it was requested; both values are quoted, so
     * the page receives the progress as a string.
     */
    void restoreAccountProgressNow(String account, String progress) {
        synchronized (accounts) {
            if (web == null || !account.equals(activeAccount) || !account.equals(accounts.accountId())) {
                return;
            }
            web.evaluateJavascript("window.TeacherAccountRestore && window.TeacherAccountRestore("
                    + JSONObject.quote(account) + "," + JSONObject.quote(progress) + ")", null);
        }
    }

    /**
     * Posted 60 seconds after a practice recording starts, which caps its length; stopRecording
     * removes it.
     */
    private final Runnable stopRecordingTask = new MainActivityActionTask(this, 1);
    /**
     * Posted 200 ms after a draft recording starts; finishVoiceDraft and a failed start remove it.
     */
    private final Runnable voiceDraftMeter = new androidx.activity.VoiceDraftMeter(3, this);

    void stopRecordingFromTask() {
        stopRecording();
    }

    /**
     * Can be called from a worker thread; the result is posted to the UI thread and dropped if the
     * page is gone or the account has changed since the pick. The JSON carries the request id and
     * either the book's title, author and text or an error code.
     */
    final void libraryImportResult(
            String request, String targetUid, PersonalBook book, String error) {
        handler.post(() -> {
            if (web == null || !targetUid.equals(activeAccount)) return;
            if (accounts != null && !targetUid.equals(accounts.accountId())) return;
            try {
                JSONObject result = new JSONObject().put("request", request);
                if (book != null) {
                    result.put("title", book.title).put("author", book.author).put("text", book.text);
                } else {
                    result.put("error", error);
                }
                event("personal-book-import", result.toString());
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Booleans are sent as true or false; any other value is sent as a quoted string, so JSON
     * payloads arrive at the page as strings it must parse. A null value becomes the string
     * "null".
     */
    final void event(String name, Object value) {
        String payload = value instanceof Boolean
                ? value.toString()
                : JSONObject.quote(String.valueOf(value));
        handler.post(() -> dispatchEvent(name, payload));
    }

    /**
     * Ignores ids other than scene-voice followed by 1 to 12 digits, and languages speechLocale
     * rejects. The phase is checking while the engine starts, ready or missing once it has
     * started, and failed if start-up failed or the lookup threw.
     */
    final void checkSystemVoiceNow(String language, String id) {
        if (id == null || !id.matches("scene-voice-[0-9]{1,12}")
                || speechLocale(language) == null) return;
        String phase = "failed";
        try {
            // Emptied so the lookup sees voices installed since the last check.
            voiceCache.clear();
            if (ttsInitializing) phase = "checking";
            else if (ttsReady) phase = offlineVoice(speechLocale(language)) != null ? "ready" : "missing";
        } catch (Exception ignored) {
        }
        try {
            event("system-voice-status", new JSONObject()
                    .put("id", id).put("language", language).put("phase", phase).toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts a code of 2 or 3 lowercase letters and prompts of at most 200,000 characters;
     * anything else returns without any event. The arguments are stored and a save picker opens
     * for a zip file named teachervoice-draft-<code>.zip.
     */
    final void createVoiceDraftExport(String code, String name, String license,
            String reviewer, String prompts) {
        if (code == null || !code.matches("[a-z]{2,3}") || prompts == null
                || prompts.length() > 200000) return;
        pendingDraftCode = code;
        pendingDraftName = name;
        pendingDraftLicense = license;
        pendingDraftReviewer = reviewer;
        pendingDraftPrompts = prompts;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, "teachervoice-draft-" + code + ".zip");
        try {
            startActivityForResult(intent, VOICE_DRAFT_EXPORT);
        } catch (Exception error) {
            // If no picker can open, the stored arguments are dropped so a later result cannot
            // export stale data.
            clearPendingVoiceDraft();
            event("message", "Не удалось открыть сохранение черновика");
        }
    }

    /**
     * Parses the picked file with AppHelpers.parseBookFile, using the display name as a hint. An
     * exception whose message is "size" is reported as "size", and every other failure as
     * "format".
     */
    void onLibraryFilePicked(Uri uri, String request, String targetUid) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            PersonalBook book = AppHelpers.parseBookFile(input, displayName(uri));
            libraryImportResult(request, targetUid, book, null);
        } catch (Exception error) {
            String code = "size".equals(error.getMessage()) ? "size" : "format";
            libraryImportResult(request, targetUid, null, code);
        }
    }

    /**
     * Mode "wt" truncates an existing file before writing. A message of "python" sends a
     * python-export event instead of a plain message, and a null message sends the default saved
     * text.
     */
    void writeExportFile(Uri uri, String data, String message) {
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException();
            out.write(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            event("python".equals(message) ? "python-export" : "message",
                    message == null ? "Файл сохранён" : message);
        } catch (Exception error) {
            event("message", "Не удалось сохранить файл");
        }
    }

    /**
     * Sends the whole file to the page as UTF-8 text, limited to 8 MiB by readLimited.
     */
    void onImportFilePicked(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            event("import", readLimited(input));
        } catch (Exception error) {
            event("message", "Не удалось прочитать файл: " + error.getMessage());
        }
    }

    /**
     * Wraps the picked text with its display name and a fixed source tag; on failure the exception
     * message is added to the user message.
     */
    void onPersonalTextPicked(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            JSONObject result = new JSONObject();
            result.put("source", "personal-text");
            result.put("name", displayName(uri));
            result.put("text", readLimited(input));
            event("personal-text-import", result.toString());
        } catch (Exception error) {
            event("message",
                    "Не удалось прочитать текст или субтитры: " + error.getMessage());
        }
    }

    void onTranslationSpeechEvent(String json) { event("translation-speech", json); }
    /**
     * True only while in the foreground with a ready account manager and a non-empty account.
     */
    boolean hasActiveAccount() {
        return foreground && accounts != null && accounts.isReady() && !activeAccount.isEmpty();
    }

    /**
     * Each of these forwarders sends the helper's JSON string on its own channel; event quotes it,
     * so the page parses it itself.
     */
    void onMonetizationEvent(String json) { event("monetization", json); }

    void onUpdatesEvent(String json) { event("updates", json); }

    void onModelsEvent(String json) { event("models", json); }

    void onPacksEvent(String json) { event("packs", json); }

    void onCourseLevelsEvent(String json) { event("course-levels", json); }

    void onVoicePacksEvent(String json) { event("voice-packs", json); }

    /**
     * When the installed neural voices change, current synthesis is cancelled and a release task
     * is queued on the engine's executor, unless the engine is closed, before the page is told.
     */
    void onNeuralVoicesEvent(String json) {
        if (neuralTts != null) {
            neuralTts.cancel();
            if (!neuralTts.closed) neuralTts.executor.execute(new androidx.activity.NeuralVoiceReleaseTask(4, neuralTts));
        }
        event("neural-voices", json);
    }

    /**
     * Ignores a player that has already been replaced; otherwise it releases the player, deletes
     * the temporary audio file and reports done to the waiting utterance.
     */
    void onNeuralFileComplete(MediaPlayer current) {
        if (samplePlayer != current) return;
        String id = sampleId;
        samplePlayer = null;
        sampleId = null;
        current.release();
        File used = neuralAudioFile;
        neuralAudioFile = null;
        if (used != null) used.delete();
        if (id != null) speechEvent(id, "done", "");
    }

    /**
     * Returns true so MediaPlayer treats the error as handled and does not also call the
     * completion listener.
     */
    boolean onNeuralPlayError(MediaPlayer failed, int kind, int extra) {
        if (samplePlayer == failed) {
            String id = sampleId;
            samplePlayer = null;
            sampleId = null;
            failed.release();
            File used = neuralAudioFile;
            neuralAudioFile = null;
            if (used != null) used.delete();
            if (id != null) speechEvent(id, "error", "failed");
            else event("message", "Не удалось воспроизвести нейроголос");
        }
        return true;
    }

    private void clearPendingVoiceDraft() {
        pendingDraftCode = null; pendingDraftName = null; pendingDraftLicense = null;
        pendingDraftReviewer = null; pendingDraftPrompts = null;
    }

    /**
     * A cancelled or empty result only clears the pending state for that request, and a library
     * pick reports "cancelled". On success each request code has its own branch, and file reading
     * and writing are queued on io or a helper executor instead of running on the main thread.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (request == LIBRARY_BOOK_IMPORT) {
                libraryImportResult(pendingLibraryRequest, pendingLibraryUid, null, "cancelled");
                pendingLibraryRequest = "";
                pendingLibraryUid = "";
            }
            if (request == EXPORT || request == PYTHON_EXPORT) {
                pendingExport = null;
                pendingExportMessage = null;
            }
            if (request == VOICE_DRAFT_EXPORT) clearPendingVoiceDraft();
            return;
        }
        Uri uri = data.getData();
        if (request == LIBRARY_BOOK_IMPORT) {
            // Pending values are copied and cleared before the task is queued, so a later pick
            // starts with no leftover state.
            String importRequest = pendingLibraryRequest;
            String importUid = pendingLibraryUid;
            pendingLibraryRequest = "";
            pendingLibraryUid = "";
            // An empty request id means no library pick was pending, so the result is dropped.
            if (!importRequest.isEmpty()) {
                io.execute(new UriTask(this, uri, importRequest, importUid, 0));
            }
            return;
        }
        if (request == EXPORT || request == PYTHON_EXPORT) {
            String content = pendingExport; String message = pendingExportMessage;
            // A null content means no export was pending, for example after the activity state was
            // lost.
            pendingExport = null; pendingExportMessage = null; if (content == null) return;
            io.execute(new UriTask(this, uri, content, message, 1));
        }
        if (request == IMPORT) io.execute(new NavigationTask(this, uri, 0));
        if (request == PERSONAL_TEXT_IMPORT) {
            io.execute(new NavigationTask(this, uri, 1));
        }
        if (request == PACK_IMPORT) {
            try {
                InputStream input = getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException();
                // The busy flag is set on the main thread before the task is queued, so a
                // second import started meanwhile closes its stream instead of running twice. Once
                // queued, the stream belongs to the background task, which must close it.
                // publishStatus() runs first so the page shows the busy state at once.
                if (!packs.busy) {
                    packs.busy = true;
                    packs.publishStatus();
                    packs.executor.execute(new BackgroundTask(packs, 3, input));
                } else {
                    try { input.close(); } catch (Exception ignored) {}
                }
            } catch (Exception error) {
                event("message", "Не удалось прочитать языковой пакет");
            }
        }
        // Same busy-flag handoff as the language-pack import, using the course-level installer's
        // flag, status push and worker.
        if (request == COURSE_LEVEL_IMPORT) {
            try {
                InputStream input = getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException();
                if (!courseLevels.busy) {
                    courseLevels.busy = true;
                    courseLevels.notifyStatus();
                    courseLevels.worker.execute(new BackgroundTask(courseLevels, 2, input));
                } else {
                    try { input.close(); } catch (Exception ignored) {}
                }
            } catch (Exception error) {
                event("message", "Не удалось прочитать пакет уровня");
            }
        }
        // Same handoff for voice packs.
        if (request == VOICE_PACK_IMPORT) {
            try {
                InputStream input = getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException();
                if (!voicePacks.busy) {
                    voicePacks.busy = true;
                    voicePacks.pushStatus();
                    voicePacks.executor.execute(new BackgroundTask(voicePacks, 8, input));
                } else {
                    try { input.close(); } catch (Exception ignored) {}
                }
            } catch (Exception error) {
                event("message", "Не удалось прочитать аудиопакет");
            }
        }
        // Same handoff for neural voice packs.
        if (request == NEURAL_VOICE_IMPORT) {
            try {
                InputStream input = getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException();
                if (!neuralVoices.busy) {
                    neuralVoices.busy = true;
                    neuralVoices.notifyStatus();
                    neuralVoices.executor.execute(new BackgroundTask(neuralVoices, 6, input));
                } else {
                    try { input.close(); } catch (Exception ignored) {}
                }
            } catch (Exception error) {
                event("message", "Не удалось прочитать пакет нейроголоса");
            }
        }
        // Arguments are copied and cleared on the main thread; the zip is written on io using the
        // draft store current when the task runs.
        if (request == VOICE_DRAFT_EXPORT) {
            String code = pendingDraftCode;
            String name = pendingDraftName;
            String license = pendingDraftLicense;
            String reviewer = pendingDraftReviewer;
            String prompts = pendingDraftPrompts;
            clearPendingVoiceDraft();
            io.execute(() -> {
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException();
                    voiceDrafts.exportDraft(code, name, license, reviewer, prompts, output);
                    event("message", "Черновик голоса сохранён");
                } catch (Exception error) {
                    event("message", "Не удалось сохранить черновик голоса");
                }
            });
        }
    }

    @SuppressLint("GestureBackNavigation")
    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * Asks the page first; a result of "true" means the page handled back itself. Otherwise a
     * secondary page returns to the main page and any other page closes the activity. Liveness is
     * checked again inside the callback because it runs later, possibly after onDestroy has set
     * web to null.
     */
    public void handleBack() {
        if (web == null || isFinishing() || isDestroyed()) return;
        web.evaluateJavascript("window.TeacherBack && window.TeacherBack()", result -> {
            if (web == null || isFinishing() || isDestroyed() || "true".equals(result)) return;
            String url = web.getUrl();
            if (url != null && (url.contains("classic.html") || url.endsWith("licenses.txt"))) {
                web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
            } else finish();
        });
    }

    /**
     * Creates the account manager first, because activeAccount and the scoped preferences depend
     * on it; the catalog and pack helpers are built next, and any failure there aborts start-up
     * with IllegalStateException. Then it builds the view tree and WebView, handles a pack opened
     * by the launch intent, loads the page and starts TTS.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        translationSpeech = new SpeechController(this, new ResultConsumer(this));
        prefs = getSharedPreferences("teacher", MODE_PRIVATE);
        accounts = new AccountManager(this, new MainActivityCallback(this),
                new MainActivityCallback(this));
        monetization = MonetizationBase.create(this, accounts, new MainActivityCallback(this));
        activeAccount = accounts.accountId();
        prefs = accountPreferences(activeAccount);
        updates = new UpdateManager(this, new MainActivityCallback(this));
        try {
            models = new ModelStore(this, new MainActivityCallback(this));
            packs = new LanguagePackManager(this, new MainActivityCallback(this));
            courseLevels = new LanguagePackInstaller(this, new MainActivityCallback(this));
            voicePacks = new VoicePackManager(this, new MainActivityCallback(this));
            voiceDrafts = new VoiceDraftStore(accountFiles(activeAccount));
            neuralVoices = new LanguagePackInstaller2(this, new MainActivityCallback(this));
            neuralTts = new TtsEngine(neuralVoices, getCacheDir());
        } catch (Exception error) {
            throw new IllegalStateException("Bundled catalogs", error);
        }
        // Removes these three keys from the current account's preferences on every start.
        prefs.edit().remove("serverUrl").remove("serverToken").remove("revision").apply();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff0b1120);
        // Pads the root so the page sits clear of system bars, display cutouts and the keyboard,
        // and tells the page when the keyboard opens or closes.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later one query covers bars, cutout and keyboard; returning CONSUMED
            // stops child views from applying the same padding again.
            if (Build.VERSION.SDK_INT >= 30) {
                boolean open = insets.isVisible(WindowInsets.Type.ime());
                if (open != keyboardVisible) {
                    keyboardVisible = open;
                    event("keyboard", open);
                }
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            }
            // Before API 30 the system-window insets are used, widened to the cutout's safe area
            // on API 28 and later; no keyboard event is sent on this path.
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cut = insets.getDisplayCutout();
                if (cut != null) {
                    left = Math.max(left, cut.getSafeInsetLeft());
                    top = Math.max(top, cut.getSafeInsetTop());
                    right = Math.max(right, cut.getSafeInsetRight());
                    bottom = Math.max(bottom, cut.getSafeInsetBottom());
                }
                insets = insets.consumeDisplayCutout();
            }
            view.setPadding(left, top, right, bottom);
            return insets.consumeSystemWindowInsets();
        });
        web = new WebView(this);
        web.setBackgroundColor(0xff0b1120);
        liveMicrophone = new WebPermissionClient(this,
                new SwitchBooleanSupplier(3, this));
        web.setWebChromeClient(liveMicrophone);
        // JavaScript and DOM storage are enabled; file and content access, mixed content, popups
        // and multiple windows are off, media playback needs a user gesture, and network loads are
        // blocked.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(false);
        settings.setBlockNetworkLoads(true);
        // Exposes the native bridge to page script as TeacherAndroid; onDestroy removes it before
        // destroying the WebView.
        web.addJavascriptInterface(new WebAppBridge(this), "TeacherAndroid");
        web.setWebViewClient(new WebViewClientAdapter(0, this));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the WebView fill all the space the banner below it does not
        // use.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(-1, 0, 1f);
        content.addView(web, fill);
        // The banner starts hidden and is handed to the monetization helper, which decides when it
        // is shown.
        LinearLayout banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.VERTICAL); banner.setVisibility(View.GONE);
        content.addView(banner, new LinearLayout.LayoutParams(-1, -2));
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root); monetization.attachBannerHost(banner);
        // On API 33 and later back gestures are also routed through a registered back callback.
        if (Build.VERSION.SDK_INT >= 33) BackCallbackCompat.registerBackCallback(getOnBackInvokedDispatcher(), new androidx.activity.BackGestureCallback(1, this));
        root.requestApplyInsets();
        // Short-circuit order: a neural-voice file is checked first, then a voice pack, then a
        // course level, so at most one import starts from the launch intent.
        if (!importOpenedNeuralVoice(getIntent())
                && !importOpenedVoicePack(getIntent())) importOpenedCourseLevel(getIntent());
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html"); initializeTts();
    }

    /**
     * Accepts ACTION_VIEW with a content or file URI, recognised by MIME type or by a display name
     * ending in .teacherlevel, compared case-insensitively. On success the intent is rewritten to
     * ACTION_MAIN with no data, so delivering it again does not import twice. Returns false if the
     * stream cannot be opened.
     */
    private boolean importOpenedCourseLevel(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null || courseLevels == null) return false;
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) return false;
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment(); String type = intent.getType();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) name = cursor.getString(column);
            }
        } catch (Exception ignored) {
        }
        if (!"application/vnd.yourbestteacher.course-level".equals(type)
                && !(name != null && name.toLowerCase(java.util.Locale.ROOT)
                .endsWith(".teacherlevel"))) return false;
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) throw new IOException();
            // While an import is running the new file is closed and dropped, yet the method still
            // returns true and clears the intent.
            if (courseLevels.busy) {
                try { input.close(); } catch (Exception ignored) {}
            } else {
                courseLevels.busy = true;
                courseLevels.notifyStatus();
                courseLevels.worker.execute(new BackgroundTask(courseLevels, 2, input));
            }
            intent.setAction(Intent.ACTION_MAIN); intent.setData(null); return true;
        } catch (Exception error) {
            event("message", "Не удалось открыть пакет уровня");
        }
        return false;
    }

    /**
     * Same flow as importOpenedCourseLevel for neural-voice files ending in .teacherneural, using
     * that installer's executor.
     */
    private boolean importOpenedNeuralVoice(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null || neuralVoices == null) return false;
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) return false;
        String name = uri.getLastPathSegment(); String type = intent.getType();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) name = cursor.getString(column);
            }
        } catch (Exception ignored) {
        }
        if (!"application/vnd.yourbestteacher.neural-voice".equals(type)
                && !(name != null && name.toLowerCase(java.util.Locale.ROOT)
                .endsWith(".teacherneural"))) return false;
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) throw new IOException();
            if (neuralVoices.busy) {
                try { input.close(); } catch (Exception ignored) {}
            } else {
                neuralVoices.busy = true;
                neuralVoices.notifyStatus();
                neuralVoices.executor.execute(new BackgroundTask(neuralVoices, 6, input));
            }
            intent.setAction(Intent.ACTION_MAIN); intent.setData(null); return true;
        } catch (Exception error) {
            event("message", "Не удалось открыть пакет нейроголоса");
        }
        return false;
    }

    /**
     * Same flow for recorded voice packs ending in .teachervoice, using pushStatus and the
     * voice-pack executor.
     */
    private boolean importOpenedVoicePack(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null || voicePacks == null) return false;
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) return false;
        String name = uri.getLastPathSegment(); String type = intent.getType();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) name = cursor.getString(column);
            }
        } catch (Exception ignored) {
        }
        if (!"application/vnd.yourbestteacher.native-voice".equals(type)
                && !(name != null && name.toLowerCase(java.util.Locale.ROOT)
                .endsWith(".teachervoice"))) return false;
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) throw new IOException();
            if (voicePacks.busy) {
                try { input.close(); } catch (Exception ignored) {}
            } else {
                voicePacks.busy = true;
                voicePacks.pushStatus();
                voicePacks.executor.execute(new BackgroundTask(voicePacks, 8, input));
            }
            intent.setAction(Intent.ACTION_MAIN); intent.setData(null); return true;
        } catch (Exception error) {
            event("message", "Не удалось открыть пакет записей носителя");
        }
        return false;
    }

    /**
     * setIntent keeps getIntent in step with the latest delivery; the page is reloaded after an
     * import starts so it shows the new status.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        if (importOpenedNeuralVoice(intent) || importOpenedVoicePack(intent)
                || importOpenedCourseLevel(intent)) {
            if (web != null) web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        }
    }
    /**
     * Starts a new engine generation: the ready flags and voice cache are reset, the old engine is
     * shut down, and the new engine's status callback is posted to the main thread together with
     * its generation number.
     */
    private void initializeTts() {
        final int generation = ++ttsGeneration;
        ttsReady = false;
        ttsInitializing = true;
        voiceCache.clear();
        TextToSpeech old = tts;
        tts = null;
        if (old != null) old.shutdown();
        tts = new TextToSpeech(this, status ->
                handler.post(new DeferredCall(this, generation, status, 0)));
    }

    /**
     * Re-enables account polling and starts a background session refresh when a service URL and an
     * account exist; compareAndSet stops a second refresh while one is running. It then settles a
     * pending app-update phase, clears the voice cache, rebuilds TTS if settings were opened, and
     * tells the page it is in the foreground.
     */
    @Override public void onResume() { super.onResume();
        foreground = true;
        if (accounts != null) {
            accounts.enabled = true;
            accounts.notifyChanged(); accounts.pollPending();
            int token = accounts.generation;
            String account; String session;
            synchronized (accounts) {
                account = accounts.accountId();
                session = accounts.state.optString("session", "");
            }
            if (!accounts.disposed && !accounts.serviceUrl.isEmpty() && !account.isEmpty() && accounts.refreshing.compareAndSet(false, true)) {
                accounts.executor.execute(new AccountRefreshTask(accounts, session, account, token));
            }
        }
        if (monetization != null) monetization.resumed();
        if (updates != null) {
            // Only an update waiting on install permission or the installer is re-evaluated: not
            // newer gives "current", not verified gives "available", install allowed gives "ready"
            // from permission or "install_returned" from installer, and otherwise the phase is
            // "permission". Example: phase "installer", newer, verified, allowed gives
            // "install_returned".
            if (!updates.closed && !updates.busy.get() && updates.offer != null
                    && (updates.phase.equals("permission") || updates.phase.equals("installer"))) {
                boolean newer = updates.offer.optLong("versionCode") > updates.getInstalledVersionCode();
                boolean verified = updates.isVerifiedCached(updates.offer);
                String current = updates.phase;
                boolean allowed = updates.activity.getPackageManager().canRequestPackageInstalls();
                String phase = "permission";
                if (!"permission".equals(current) && !"installer".equals(current)) phase = null;
                else if (!newer) phase = "current";
                else if (!verified) phase = "available";
                else if (allowed) phase = "permission".equals(current) ? "ready" : "install_returned";
                if (phase != null) {
                    updates.phase = phase; updates.error = ""; updates.pushState();
                }
            }
            updates.checkIfDue();
        }
        voiceCache.clear();
        if (refreshTtsOnResume) {
            refreshTtsOnResume = false;
            initializeTts();
        }
        event("foreground", true);
    }

    /**
     * Denies any pending page microphone request, asks the page to stop live conversation, pauses
     * account polling, and stops all playback and capture. A draft still recording is finished
     * with notification so a valid take is kept, and the practice voice is paused instead of
     * cleared, so its clip can still be played after resume.
     */
    @Override public void onPause() {
        if (translationSpeech != null) translationSpeech.cancelListening();
        if (liveMicrophone != null) {
            PermissionRequest pending = liveMicrophone.pendingRequest;
            if (pending != null) {
                pending.deny();
                liveMicrophone.pendingRequest = null;
            }
        }
        if (web != null) {
            web.evaluateJavascript("window.TeacherLiveConversation&&window.TeacherLiveConversation.stopAll()", null);
        }
        if (monetization != null) monetization.paused();
        if (accounts != null) {
            accounts.enabled = false;
            accounts.handler.removeCallbacks(accounts.pollTask);
        }
        event("foreground", false);
        foreground = false;
        finishVoiceDraft(true);
        releaseVoiceDraftPlayer();
        pausePracticeVoiceNow(null);
        stopRecording();
        if (neuralTts != null) neuralTts.cancel();
        stopSamplePlayer(); stopPlayer(); if (tts != null) tts.stop();
        super.onPause();
    }

    /**
     * Marks each helper closed or cancelled, disconnects its open HTTP connection so blocking
     * reads stop, and shuts its executor down; then it stops all media, shuts down TTS and
     * destroys the WebView. Setting web to null makes late callbacks that check it return early.
     */
    @Override public void onDestroy() {
        if (translationSpeech != null) {
            translationSpeech.cancelListening();
            translationSpeech.release();
        }
        if (monetization != null) monetization.close();
        if (accounts != null) {
            accounts.disposed = true;
            accounts.enabled = false;
            accounts.handler.removeCallbacks(accounts.pollTask);
            HttpURLConnection connection = accounts.connection;
            if (connection != null) connection.disconnect();
            accounts.executor.shutdownNow();
        }
        if (updates != null) {
            updates.closed = true;
            updates.cancelled = true;
            HttpURLConnection connection = updates.activeConnection;
            if (connection != null) connection.disconnect();
            updates.worker.shutdownNow();
        }
        if (models != null) {
            models.cancelled = true;
            models.closed = true;
            HttpURLConnection connection = models.connection;
            if (connection != null) connection.disconnect();
            models.executor.shutdownNow();
        }
        if (packs != null) {
            HttpURLConnection connection = packs.connection;
            if (connection != null) connection.disconnect();
            packs.executor.shutdownNow();
        }
        if (courseLevels != null) {
            HttpURLConnection connection = courseLevels.connection;
            if (connection != null) connection.disconnect();
            courseLevels.worker.shutdownNow();
        }
        if (voicePacks != null) {
            HttpURLConnection connection = voicePacks.connection;
            if (connection != null) connection.disconnect();
            voicePacks.executor.shutdownNow();
        }
        if (neuralVoices != null) {
            HttpURLConnection connection = neuralVoices.connection;
            if (connection != null) connection.disconnect();
            neuralVoices.executor.shutdownNow();
        }
        if (neuralTts != null) {
            neuralTts.closed = true;
            neuralTts.cancel();
            // Queued before shutdown(), which still runs queued tasks, so the engine's resources
            // are released after cancel.
            neuralTts.executor.execute(new androidx.activity.NeuralVoiceReleaseTask(4, neuralTts));
            neuralTts.executor.shutdown();
        }
        finishVoiceDraft(false);
        releaseVoiceDraftPlayer();
        // The temporary draft file is removed after finishVoiceDraft has moved or deleted it.
        voiceDraftTemp().delete();
        clearPracticeVoiceNow(null);
        stopRecording();
        stopSamplePlayer();
        stopPlayer();
        voiceCache.clear();
        if (tts != null) tts.shutdown();
        if (web != null) {
            web.removeJavascriptInterface("TeacherAndroid");
            web.destroy();
            web = null;
        }
        io.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Scans the engine's voices for the requested language, skipping voices that need the network
     * or are not installed. Rank is quality plus 10,000 for a matching country, so country
     * outweighs quality: an en-US voice of quality 300 (10,300) beats an en-GB voice of quality
     * 500 (500) for en-US. Only found voices are cached.
     */
    private Voice offlineVoice(Locale locale) {
        if (locale == null || tts == null) return null;
        String key = locale.toLanguageTag();
        Voice cached = voiceCache.get(key);
        if (cached != null) return cached;
        Voice best = null;
        int bestRank = Integer.MIN_VALUE;
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                if (!voice.getLocale().getLanguage().equals(locale.getLanguage())) continue;
                if (voice.isNetworkConnectionRequired()) continue;
                Set<String> features = voice.getFeatures();
                if (features != null && features.contains(
                        TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                int rank = voice.getQuality() +
                        (voice.getLocale().getCountry().equals(locale.getCountry()) ? 10000 : 0);
                if (rank > bestRank) {
                    best = voice;
                    bestRank = rank;
                }
            }
        }
        if (best != null) voiceCache.put(key, best);
        return best;
    }

    /**
     * Ignores results from replaced engines; the progress listener is attached only when start-up
     * succeeded, and the page is told either way.
     */
    void onTtsInitialized(int generation, int status) {
        if (generation != ttsGeneration) return;
        ttsInitializing = false;
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady && tts != null) {
            tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
        }
        event("system-voice-ready", ttsReady);
    }

    /**
     * Rejects requests while recording, in the background, for null text or text over 12,000
     * characters. Then it tries a voice-pack clip, then a neural voice, then the system engine,
     * stopping at the first that takes the request.
     */
    final void speakNow(String text, String packId, float rate) {
        if (recording) { event("message", "Сначала остановите запись"); return; }
        if (!foreground || text == null || text.length() > 12_000) {
            event("message", "Текст слишком длинный или приложение свёрнуто");
            return;
        }
        if (neuralTts != null) neuralTts.cancel();
        if (playVoiceClip(text, packId, rate, null)) return;
        if (playNeuralVoice(text, packId, rate, null)) return;
        speakSystemNow(text, packId, rate);
    }

    /**
     * Looks for <packsDir>/<packId>/<sha256 hex of packId, newline, NFC text>.ogg between 4 bytes
     * and 2 MiB. It returns false when no such clip exists, so the caller can fall back, but
     * returns true once a clip is found even if playback then fails, because that failure is
     * already reported.
     */
    private boolean playVoiceClip(String text, String packId, float rate, String id) {
        if (voicePacks == null || packId == null || !packId.matches("[a-z]{2,3}") ||
                text == null || text.isEmpty() || text.length() > 2_000) return false;
        File found = null;
        try {
            File clipsDir = new File(voicePacks.packsDir, packId);
            // NFC normalisation makes composed and decomposed spellings of the same text, such as
            // an accented letter typed as one or two code points, hash to the same key.
            String key = VoicePackManager.sha256Hex((packId + "\n" + Normalizer.normalize(text,
                    Normalizer.Form.NFC)).getBytes(StandardCharsets.UTF_8));
            File candidate = new File(clipsDir, key + ".ogg");
            if (candidate.isFile() && candidate.length() >= 4 &&
                    candidate.length() <= 2097152L) found = candidate;
        } catch (Exception ignored) { }
        if (found == null) return false;
        stopSamplePlayer(); stopPlayer(); if (tts != null) tts.stop();
        try {
            samplePlayer = new MediaPlayer();
            sampleId = id;
            samplePlayer.setDataSource(found.getAbsolutePath());
            samplePlayer.setOnCompletionListener(
                    new PlaybackCompletionListener(this, 1));
            samplePlayer.setOnErrorListener(
                    new PlayerErrorListener(this, 1));
            samplePlayer.prepare();
            // Speed is set after prepare and before start, using the rate as a multiplier.
            samplePlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            samplePlayer.start();
            if (id != null) speechEvent(id, "started", "");
        } catch (Exception failure) {
            stopSamplePlayer();
            if (id != null) speechEvent(id, "error", "failed");
            else event("message", "Не удалось воспроизвести аудиопакет");
        }
        return true;
    }

    /**
     * Used only when the engine has a pack for this id and the text is at most 2,000 characters.
     * Other playback is stopped and "waiting" is reported before synthesis; a false result from
     * synthesize lets the caller fall back to the system engine.
     */
    private boolean playNeuralVoice(String text, String packId, float rate, String id) {
        if (neuralTts == null || text.length() > 2_000 || neuralTts.host == null ||
                neuralTts.host.findPack(packId) == null) return false;
        neuralTts.cancel();
        stopSamplePlayer(); stopPlayer();
        if (tts != null) tts.stop();
        if (id != null) speechEvent(id, "waiting", "");
        return neuralTts.synthesize(text, packId, rate, id,
                new PostingSpeechSink(this, text, packId, rate));
    }

    /**
     * Ignores ids that are not "listen-" plus 1 to 70 lowercase letters, digits or hyphens; other
     * invalid states are reported to that id as a failed speech event. It uses the same clip,
     * neural, system fallback order as speakNow.
     */
    final void speakPracticeNow(String text, String languageCode, float rate, String utteranceId) {
        if (utteranceId == null || !utteranceId.matches("listen-[a-z0-9-]{1,70}")) return;
        if (!foreground || recording || text == null || text.trim().isEmpty() ||
                text.length() > 2_000) {
            speechEvent(utteranceId, "error", "failed");
            return;
        }
        if (neuralTts != null) neuralTts.cancel();
        if (!playVoiceClip(text, languageCode, rate, utteranceId) &&
                !playNeuralVoice(text, languageCode, rate, utteranceId)) {
            speakSystemPractice(text, languageCode, rate, utteranceId);
        }
    }

    /**
     * Takes ownership of the audio file: it is deleted here when backgrounded or on failure, and
     * later by the completion, error or stop paths through neuralAudioFile.
     */
    void playNeuralFile(File file, String id) {
        if (!foreground) { file.delete(); return; }
        stopSamplePlayer(); stopPlayer(); if (tts != null) tts.stop();
        try {
            samplePlayer = new MediaPlayer(); sampleId = id; neuralAudioFile = file;
            samplePlayer.setDataSource(file.getAbsolutePath());
            samplePlayer.setOnCompletionListener(
                    new PlaybackCompletionListener(this, 0));
            samplePlayer.setOnErrorListener(new PlayerErrorListener(this, 0));
            samplePlayer.prepare(); samplePlayer.start();
            if (id != null) speechEvent(id, "started", "");
        } catch (Exception error) {
            file.delete(); stopSamplePlayer();
            if (id != null) speechEvent(id, "error", "failed");
            else event("message", "Не удалось воспроизвести нейроголос");
        }
    }

    /**
     * Needs a ready engine, a known language and an installed offline voice, and sends a user
     * message for each missing piece. Long text is split into chunks queued as teacher-0,
     * teacher-1 and so on after stop() empties the queue.
     */
    final void speakSystemNow(String text, String languageCode, float rate) {
        if (!ttsReady) { event("message", "Синтез речи ещё не готов. Попробуйте через несколько секунд."); return; }
        stopPlayer();
        Locale locale = speechLocale(languageCode);
        if (locale == null) { event("message", "Неизвестный язык"); return; }
        Voice voice = offlineVoice(locale);
        if (voice == null) { event("message", "Для озвучивания скачайте офлайн-голос этого языка в настройках Android."); return; }
        if (tts.setVoice(voice) != TextToSpeech.SUCCESS) { event("message", "Не удалось выбрать офлайн-голос."); return; }
        tts.setSpeechRate(rate); tts.stop();
        int offset = 0, chunk = 0;
        // Long texts are queued in chunks, split at a space where possible.
        final int maxChars = 3_000;
        while (offset < text.length()) {
            // Example: for 7,000 characters the first end is 3,000; a space at 2,980 lies past
            // offset plus 500, so the first chunk ends at 2,980 and the next starts there.
            int end = Math.min(text.length(), offset + maxChars);
            if (end < text.length()) {
                int space = text.lastIndexOf(' ', end);
                // With no space far enough in, the cut moves back one character if it would split
                // a surrogate pair.
                if (space > offset + 500) end = space;
                else if (Character.isHighSurrogate(text.charAt(end - 1))) end--;
            }
            String piece = text.substring(offset, end);
            int result = tts.speak(piece, TextToSpeech.QUEUE_ADD,
                    null, "teacher-" + (chunk++));
            if (result != TextToSpeech.SUCCESS) {
                event("message", "Не удалось озвучить текст. Проверьте установленные голоса."); return;
            }
            offset = end;
        }
    }

    /**
     * Speaks one utterance with QUEUE_FLUSH, using the page id as the utterance id. Errors
     * reported: "waiting" before the engine is ready; "missing" when no offline voice exists or
     * setVoice fails; "failed" when setting the rate or speaking fails or anything throws.
     */
    final void speakSystemPractice(String text, String languageCode, float rate, String id) {
        if (!ttsReady) {
            speechEvent(id, "error", "waiting"); return;
        }
        try {
            Voice voice = offlineVoice(speechLocale(languageCode));
            if (voice != null) {
                stopPlayer(); tts.stop();
                if (tts.setVoice(voice) == TextToSpeech.SUCCESS) {
                    if (tts.setSpeechRate(rate) == TextToSpeech.SUCCESS &&
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) {
                        return;
                    }
                    speechEvent(id, "error", "failed");
                    return;
                }
            }
            speechEvent(id, "error", "missing");
        } catch (Exception ignored) {
            speechEvent(id, "error", "failed");
        }
    }

    /**
     * Events for ids outside the listen- pattern are dropped silently, which also covers the null
     * id used by speakNow.
     */
    final void speechEvent(String id, String phase, String error) {
        if (id == null || !id.matches("listen-[a-z0-9-]{1,70}")) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", id); payload.put("phase", phase); payload.put("error", error);
            event("speech", payload.toString());
        } catch (Exception ignored) { }
    }

    /**
     * Returns null for codes not on the allow-list. Listed codes map to a fixed locale, often with
     * a region, and all others go through forLanguageTag. Example: "pt" gives pt-BR, "tl" gives
     * fil-PH, and "de" gives German with no country, so offlineVoice gives its country bonus only
     * to a voice with no country.
     */
    private Locale speechLocale(String languageCode) {
        if (languageCode == null || !Arrays.asList(
                "en", "th", "es", "uk", "zh", "ru", "de", "fr", "it", "pt", "ja", "ko",
                "cs", "et", "bg", "pl", "tr", "vi", "nl", "id", "ar", "hi", "el", "he", "fa",
                "ro", "sw", "hu", "ca", "no", "da", "sv", "fi", "is", "sk", "sl", "hr", "sr",
                "bs", "mk", "lt", "lv", "eu", "gl", "sq", "hy", "ka", "az", "kk", "uz",
                "mn", "ms", "tl", "bn", "ur", "ta", "te", "mr", "gu", "pa", "ne", "si",
                "km", "lo", "my", "am", "zu", "af", "cy", "ga", "so", "ha", "yo",
                "ig", "xh", "st", "rw", "mg", "eo", "la", "mt", "lb", "fo", "gd", "mi",
                "sm", "to", "fj", "ht", "jv", "ku", "ps", "sd", "dv", "bo", "ug", "ky",
                "tg", "tk", "tt", "ba", "ce", "br", "oc", "co", "fy", "yi", "sa", "rm",
                "wa", "sc", "io", "vo", "ia", "be", "os", "cv", "av", "ab", "li", "cr",
                "iu", "oj", "qu", "gn", "ay", "ak", "ee", "om", "ti", "sn", "ny", "lg",
                "ln", "ts", "tn", "ve", "nr", "nd", "ss", "kg", "lu", "bm", "wo", "ff",
                "rn", "sg", "bi", "ch", "mh", "na", "ty", "ho", "kj", "ng", "hz", "za",
                "ii", "dz", "se", "kl", "ik", "aa", "ae", "cu", "pi", "tw", "ki", "as",
                "ml", "kn", "or", "su", "gv", "bh", "kv", "kw", "nb", "nn", "an",
                "haw", "yua", "chr", "arn", "mni", "sat", "sah", "ceb", "ilo", "pap",
                "kha", "lus", "ady", "kbd", "udm", "mdf", "myv", "vep", "mai", "kok",
                "brx", "tcy", "grt", "doi", "bua", "tyv", "alt", "kjh", "chm", "mrj",
                "ks", "mwr", "gbm", "kfy", "hne", "mag", "awa", "bra", "raj", "bhb",
                "gon", "kru", "bns", "bfy", "bgc", "kfa", "lbj", "sip"
        ).contains(languageCode)) return null;
        return switch (languageCode) {
            case "aa" -> new Locale("aa", "DJ");
            case "ab" -> new Locale("ab");
            case "ae" -> new Locale("ae");
            case "ak" -> new Locale("ak", "GH");
            case "an" -> new Locale("an", "ES");
            case "as" -> new Locale("as", "IN");
            case "av" -> new Locale("av", "RU");
            case "ay" -> new Locale("ay", "BO");
            case "ba" -> new Locale("ba", "RU");
            case "be" -> new Locale("be", "BY");
            case "bh" -> new Locale("bh", "IN");
            case "bi" -> new Locale("bi", "VU");
            case "bm" -> new Locale("bm", "ML");
            case "bo" -> new Locale("bo", "CN");
            case "br" -> new Locale("br", "FR");
            case "ce" -> new Locale("ce", "RU");
            case "ch" -> new Locale("ch", "GU");
            case "co" -> new Locale("co", "FR");
            case "cr" -> new Locale("cr", "CA");
            case "cu" -> new Locale("cu");
            case "cv" -> new Locale("cv", "RU");
            case "dv" -> new Locale("dv", "MV");
            case "dz" -> new Locale("dz", "BT");
            case "ee" -> new Locale("ee", "GH");
            case "en" -> Locale.US;
            case "es" -> new Locale("es", "ES");
            case "ff" -> new Locale("ff", "SN");
            case "fj" -> new Locale("fj", "FJ");
            case "fy" -> new Locale("fy", "NL");
            case "gn" -> new Locale("gn", "PY");
            case "gv" -> new Locale("gv", "IM");
            case "ho" -> new Locale("ho", "PG");
            case "ht" -> new Locale("ht", "HT");
            case "hy" -> new Locale("hy", "AM");
            case "hz" -> new Locale("hz", "NA");
            case "ia" -> new Locale("ia");
            case "ii" -> new Locale("ii", "CN");
            case "ik" -> new Locale("ik", "US");
            case "io" -> new Locale("io");
            case "iu" -> new Locale("iu", "CA");
            case "jv" -> new Locale("jv", "ID");
            case "kg" -> new Locale("kg", "CD");
            case "ki" -> new Locale("ki", "KE");
            case "kj" -> new Locale("kj", "NA");
            case "kl" -> new Locale("kl", "GL");
            case "kn" -> new Locale("kn", "IN");
            case "ks" -> new Locale("ks", "IN");
            case "ku" -> new Locale("ku", "TR");
            case "kv" -> new Locale("kv", "RU");
            case "kw" -> new Locale("kw", "GB");
            case "ky" -> new Locale("ky", "KG");
            case "lg" -> new Locale("lg", "UG");
            case "li" -> new Locale("li", "NL");
            case "ln" -> new Locale("ln", "CD");
            case "lu" -> new Locale("lu", "CD");
            case "mh" -> new Locale("mh", "MH");
            case "mi" -> new Locale("mi", "NZ");
            case "ml" -> new Locale("ml", "IN");
            case "na" -> new Locale("na", "NR");
            case "nb" -> new Locale("nb", "NO");
            case "nd" -> new Locale("nd", "ZW");
            case "ng" -> new Locale("ng", "NA");
            case "nn" -> new Locale("nn", "NO");
            case "nr" -> new Locale("nr", "ZA");
            case "ny" -> new Locale("ny", "MW");
            case "oc" -> new Locale("oc", "FR");
            case "oj" -> new Locale("oj", "CA");
            case "om" -> new Locale("om", "ET");
            case "or" -> new Locale("or", "IN");
            case "os" -> new Locale("os", "RU");
            case "pi" -> new Locale("pi", "LK");
            case "ps" -> new Locale("ps", "AF");
            case "pt" -> new Locale("pt", "BR");
            case "qu" -> new Locale("qu", "PE");
            case "rm" -> new Locale("rm", "CH");
            case "rn" -> new Locale("rn", "BI");
            case "sa" -> new Locale("sa", "IN");
            case "sc" -> new Locale("sc", "IT");
            case "sd" -> new Locale("sd", "PK");
            case "se" -> new Locale("se", "NO");
            case "sg" -> new Locale("sg", "CF");
            case "sm" -> new Locale("sm", "WS");
            case "sn" -> new Locale("sn", "ZW");
            case "ss" -> new Locale("ss", "ZA");
            case "su" -> new Locale("su", "ID");
            case "tg" -> new Locale("tg", "TJ");
            case "th" -> new Locale("th", "TH");
            case "ti" -> new Locale("ti", "ER");
            case "tk" -> new Locale("tk", "TM");
            case "tl" -> new Locale("fil", "PH");
            case "tn" -> new Locale("tn", "ZA");
            case "to" -> new Locale("to", "TO");
            case "ts" -> new Locale("ts", "ZA");
            case "tt" -> new Locale("tt", "RU");
            case "tw" -> new Locale("tw", "GH");
            case "ty" -> new Locale("ty", "PF");
            case "ug" -> new Locale("ug", "CN");
            case "uk" -> new Locale("uk", "UA");
            case "ve" -> new Locale("ve", "ZA");
            case "vo" -> new Locale("vo");
            case "wa" -> new Locale("wa", "BE");
            case "wo" -> new Locale("wo", "SN");
            case "yi" -> new Locale("yi", "US");
            case "za" -> new Locale("za", "CN");
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            case "ady" -> new Locale("ady", "RU");
            case "alt" -> new Locale("alt", "RU");
            case "arn" -> new Locale("arn", "CL");
            case "awa" -> new Locale("awa", "IN");
            case "bfy" -> new Locale("bfy", "IN");
            case "bgc" -> new Locale("bgc", "IN");
            case "bhb" -> new Locale("bhb", "IN");
            case "bns" -> new Locale("bns", "IN");
            case "bra" -> new Locale("bra", "IN");
            case "brx" -> new Locale("brx", "IN");
            case "bua" -> new Locale("bua", "RU");
            case "ceb" -> new Locale("ceb", "PH");
            case "chm" -> new Locale("chm", "RU");
            case "chr" -> new Locale("chr", "US");
            case "doi" -> new Locale("doi", "IN");
            case "gbm" -> new Locale("gbm", "IN");
            case "gon" -> new Locale("gon", "IN");
            case "grt" -> new Locale("grt", "IN");
            case "haw" -> new Locale("haw", "US");
            case "hne" -> new Locale("hne", "IN");
            case "ilo" -> new Locale("ilo", "PH");
            case "kbd" -> new Locale("kbd", "RU");
            case "kfa" -> new Locale("kfa", "IN");
            case "kfy" -> new Locale("kfy", "IN");
            case "kha" -> new Locale("kha", "IN");
            case "kjh" -> new Locale("kjh", "RU");
            case "kok" -> new Locale("kok", "IN");
            case "kru" -> new Locale("kru", "IN");
            case "lbj" -> new Locale("lbj", "IN");
            case "lus" -> new Locale("lus", "IN");
            case "mag" -> new Locale("mag", "IN");
            case "mai" -> new Locale("mai", "IN");
            case "mdf" -> new Locale("mdf", "RU");
            case "mni" -> new Locale("mni", "IN");
            case "mrj" -> new Locale("mrj", "RU");
            case "mwr" -> new Locale("mwr", "IN");
            case "myv" -> new Locale("myv", "RU");
            case "pap" -> new Locale("pap", "AW");
            case "raj" -> new Locale("raj", "IN");
            case "sah" -> new Locale("sah", "RU");
            case "sat" -> new Locale("sat", "IN");
            case "sip" -> new Locale("sip", "IN");
            case "tcy" -> new Locale("tcy", "IN");
            case "tyv" -> new Locale("tyv", "RU");
            case "udm" -> new Locale("udm", "RU");
            case "vep" -> new Locale("vep", "RU");
            case "yua" -> new Locale("yua", "MX");
            default ->
                    Locale.forLanguageTag(languageCode);
        };
    }

    /**
     * Non-finite input gives 0.9; anything else is clamped to 0.5–1.5 and used directly as a rate
     * multiplier, so 2.0 becomes 1.5 and 1.2 stays 1.2.
     */
    final float speechRate(double percent) {
        if (!Double.isFinite(percent)) return 0.9f;
        return (float) Math.max(0.5, Math.min(1.5, percent));
    }

    /**
     * Without microphone permission it only asks and returns, and the user must start again after
     * granting. Otherwise it stops other audio and records AAC in MPEG-4 at 44.1 kHz and 96 kbps
     * into the account's practice file, with a 60-second cutoff.
     */
    final void startRecording() {
        if (!foreground) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE); return;
        }
        try {
            clearPracticeVoiceNow(null);
            if (neuralTts != null) neuralTts.cancel();
            stopSamplePlayer(); stopPlayer(); if (tts != null) tts.stop();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioSamplingRate(44_100);
            recorder.setAudioEncodingBitRate(96_000); recorder.setOutputFile(recordingFile().getAbsolutePath());
            recorder.prepare(); recorder.start(); recording = true; event("recording", true);
            handler.postDelayed(stopRecordingTask, 60_000);
        } catch (Exception error) {
            // On a failed start the recorder is released so the next attempt can open the
            // microphone.
            if (recorder != null) { recorder.release(); recorder = null; }
            recording = false; event("message", "Микрофон недоступен. Проверьте разрешение приложения.");
        }
    }

    /**
     * The cutoff timer is removed first. MediaRecorder.stop throws when no valid audio was
     * captured, for example when stopped at once, so the partial file is deleted; the recorder is
     * released either way.
     */
    final void stopRecording() {
        handler.removeCallbacks(stopRecordingTask);
        if (recorder != null) {
            try { recorder.stop(); } catch (RuntimeException ignored) { recordingFile().delete(); }
            finally { recorder.release(); recorder = null; }
        }
        if (recording) { recording = false; event("recording", false); }
    }

    /**
     * Plays the account's practice file after stopping other audio; its completion and error
     * callbacks release the player.
     */
    final void playRecordingNow() {
        if (recording) { event("message", "Сначала остановите запись"); return; }
        File file = recordingFile();
        if (!file.isFile()) { event("message", "Сначала запишите свою фразу"); return; }
        try {
            if (neuralTts != null) neuralTts.cancel();
            if (tts != null) tts.stop();
            stopSamplePlayer(); stopPlayer();
            player = new MediaPlayer(); player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(
                    new PlaybackCompletionListener(this, 2));
            player.setOnErrorListener(new PlayerErrorListener(this, 2));
            player.prepare(); player.start();
        } catch (Exception error) {
            stopPlayer(); event("message", "Не удалось воспроизвести запись");
        }
    }

    final void stopPlayer() {
        if (player != null) { player.release(); player = null; }
    }

    /**
     * Fields are cleared before the old player is stopped, so its callbacks see a mismatch and do
     * nothing; any neural temporary file is deleted.
     */
    final void stopSamplePlayer() {
        MediaPlayer old = samplePlayer;
        samplePlayer = null;
        sampleId = null;
        if (old != null) { try { old.stop(); } catch (Exception ignored) { } old.release(); }
        File used = neuralAudioFile;
        neuralAudioFile = null;
        if (used != null) used.delete();
    }

    /**
     * The request id must match the voice- pattern. Without permission the old clip is cleared,
     * the id is remembered and "permission" is reported; the grant result then reports idle or
     * mic. Otherwise it stops other audio and records at most 30 seconds or 1 MiB into the cache
     * voice file.
     */
    final void recordPracticeVoiceNow(String requestId) {
        if (!foreground || !isVoiceRequestId(requestId)) {
            voiceEvent(requestId, "error", "mic", 0); return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            clearPracticeVoiceNow(null); voiceId = requestId;
            voiceEvent(requestId, "permission", "", 0);
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, VOICE_MICROPHONE);
            return;
        }
        clearPracticeVoiceNow(null); voiceId = requestId; stopRecording(); if (neuralTts != null) neuralTts.cancel();
        stopSamplePlayer(); stopPlayer(); if (tts != null) tts.stop();
        try {
            voiceRecorder = new MediaRecorder();
            voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            voiceRecorder.setAudioSamplingRate(44_100);
            voiceRecorder.setAudioEncodingBitRate(96_000);
            voiceRecorder.setMaxDuration(30_000);
            voiceRecorder.setMaxFileSize(1_048_576);
            if (Build.VERSION.SDK_INT >= 30) SdkCompat.markRecorderPrivate(voiceRecorder);
            voiceRecorder.setOutputFile(voiceFile().getAbsolutePath());
            voiceRecorder.setOnInfoListener(new RecorderInfoListener(this, 1));
            // Ignores errors from a recorder that has been replaced; otherwise the clip is
            // discarded and the error is reported.
            voiceRecorder.setOnErrorListener((mediaRecorder, what, extra) -> {
                if (voiceRecorder != mediaRecorder) return;
                finishPracticeVoice(false);
                voiceFile().delete(); voiceClip = false;
                voiceEvent(requestId, "error", "failed", 0);
            });
            voiceRecorder.prepare(); voiceRecorder.start();
            voiceStarted = SystemClock.elapsedRealtime(); voiceEvent(requestId, "recording", "", 0);
        } catch (Exception error) {
            if (voiceRecorder != null) { voiceRecorder.release(); voiceRecorder = null; }
            voiceFile().delete(); voiceClip = false;
            voiceEvent(requestId, "error", "mic", 0);
        }
    }

    /**
     * Duration is measured from start and clamped to 0–30,000 ms. A clip is kept only if stop
     * succeeded, it lasted at least 400 ms and the file has at least 128 bytes; otherwise it is
     * deleted and reported as "short". Example: a 300 ms take is deleted and reported as short.
     */
    final void finishPracticeVoice(boolean notify) {
        if (voiceRecorder == null) return;
        MediaRecorder old = voiceRecorder; voiceRecorder = null;
        long duration = Math.min(30_000,
                Math.max(0, SystemClock.elapsedRealtime() - voiceStarted));
        boolean clean = false;
        try {
            old.stop(); clean = true;
        } catch (RuntimeException ignored) {
        } finally {
            old.release();
        }
        File file = voiceFile();
        voiceClip = clean && duration >= 400 && file.isFile() && file.length() >= 128;
        if (!voiceClip) file.delete();
        if (notify && voiceId != null) {
            voiceEvent(voiceId, voiceClip ? "ready" : "error", voiceClip ? "" : "short", duration);
        }
    }

    /**
     * A caller id, when given, must match the play- pattern and is echoed in events as "request".
     * Playback needs the current voice id and an accepted clip; a recording still running is
     * finished first without notification.
     */
    final void playPracticeVoiceNow(String requestId, String callerId) {
        if (callerId != null && !callerId.matches("play-[a-z0-9-]{1,90}")) return;
        if (!foreground || !isVoiceRequestId(requestId) || !requestId.equals(voiceId) ||
                !voiceClip || !voiceFile().isFile()) {
            voiceEvent(requestId, "error", "failed", 0, callerId); return;
        }
        finishPracticeVoice(false); releaseVoicePlayer(false);
        if (neuralTts != null) neuralTts.cancel();
        stopSamplePlayer(); stopPlayer(); if (tts != null) tts.stop();
        try {
            voicePlayer = new MediaPlayer();
            voicePlayer.setDataSource(voiceFile().getAbsolutePath());
            voicePlayer.setOnCompletionListener(mediaPlayer -> {
                if (voicePlayer != mediaPlayer) return;
                voicePlayer = null; mediaPlayer.release();
                voiceEvent(requestId, "played", "", 0, callerId);
            });
            voicePlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (voicePlayer != mediaPlayer) return true;
                voicePlayer = null; mediaPlayer.release();
                voiceEvent(requestId, "error", "failed", 0, callerId);
                return true;
            });
            voicePlayer.prepare(); voicePlayer.start();
            voiceEvent(requestId, "playing", "", 0, callerId);
        } catch (Exception error) {
            releaseVoicePlayer(false);
            voiceEvent(requestId, "error", "failed", 0, callerId);
        }
    }

    /**
     * A null id, as passed by onPause, acts on whatever is current; a non-null id must match
     * voiceId. The clip is kept.
     */
    final void pausePracticeVoiceNow(String requestId) {
        if (requestId != null && (!isVoiceRequestId(requestId) || !requestId.equals(voiceId))) return;
        if (voiceRecorder != null) finishPracticeVoice(true);
        releaseVoicePlayer(true);
    }

    /**
     * A null id clears unconditionally. The recorder is stopped without any event and the clip,
     * its id and its accepted flag are discarded.
     */
    final void clearPracticeVoiceNow(String requestId) {
        if (requestId != null && (!isVoiceRequestId(requestId) || !requestId.equals(voiceId))) return;
        if (voiceRecorder != null) {
            MediaRecorder old = voiceRecorder; voiceRecorder = null;
            try { old.stop(); } catch (Exception ignored) { }
            old.release();
        }
        releaseVoicePlayer(false);
        voiceFile().delete();
        voiceClip = false; voiceId = null;
    }

    private boolean isVoiceRequestId(String requestId) {
        return requestId != null && requestId.matches("voice-[a-z0-9-]{1,90}");
    }

    private void voiceEvent(String id, String phase, String error, long duration) {
        voiceEvent(id, phase, error, duration, null);
    }

    /**
     * A null id or error becomes an empty string, and the duration is clamped to 0–30,000 ms.
     */
    private void voiceEvent(
            String id, String phase, String error, long duration, String callerId) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", id == null ? "" : id);
            if (callerId != null) payload.put("request", callerId);
            payload.put("phase", phase);
            payload.put("error", error == null ? "" : error);
            payload.put("durationMs", Math.max(0,
                    Math.min(30_000, duration)));
            event("voice", payload.toString());
        } catch (Exception ignored) { }
    }

    /**
     * With notify true and a current voice id, the page is told the clip is idle again.
     */
    private void releaseVoicePlayer(boolean notify) {
        MediaPlayer old = voicePlayer;
        voicePlayer = null;
        if (old == null) return;
        try { old.stop(); } catch (Exception ignored) { }
        old.release();
        if (notify && voiceId != null) voiceEvent(voiceId, "idle", "", 0);
    }

    /**
     * Needs a 2–3 letter code and a non-blank prompt of at most 2,000 characters. Any running take
     * is finished before the new code and prompt are stored, so it is saved under its own prompt.
     * OGG/Opus recording needs API 29. It records 48 kHz, 64 kbps, at most 20 seconds or 2 MiB
     * into a cache temp file, and starts the level meter after 200 ms.
     */
    final void startVoiceDraftNow(String code, String prompt) {
        if (!foreground || code == null || !code.matches("[a-z]{2,3}") ||
                prompt == null || prompt.trim().isEmpty() || prompt.length() > 2_000) {
            voiceDraftEvent("error", "invalid", 0); return;
        }
        finishVoiceDraft(false); voiceDraftCode = code; voiceDraftText = prompt;
        if (Build.VERSION.SDK_INT < 29) { voiceDraftEvent("error", "unsupported", 0); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            voiceDraftEvent("permission", "", 0);
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    VOICE_DRAFT_MICROPHONE);
            return;
        }
        releaseVoiceDraftPlayer(); clearPracticeVoiceNow(null); stopRecording();
        stopSamplePlayer(); stopPlayer(); if (neuralTts != null) neuralTts.cancel();
        if (tts != null) tts.stop();
        File temp = voiceDraftTemp(); temp.delete();
        try {
            voiceDraftRecorder = new MediaRecorder();
            voiceDraftPeak = 0; voiceDraftMeterReads = 0;
            voiceDraftRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            voiceDraftRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            voiceDraftRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            voiceDraftRecorder.setAudioSamplingRate(48_000);
            voiceDraftRecorder.setAudioEncodingBitRate(64_000);
            voiceDraftRecorder.setMaxDuration(20_000);
            voiceDraftRecorder.setMaxFileSize(2097152L);
            if (Build.VERSION.SDK_INT >= 30) SdkCompat.markRecorderPrivate(voiceDraftRecorder);
            voiceDraftRecorder.setOutputFile(voiceDraftTemp().getAbsolutePath());
            voiceDraftRecorder.setOnInfoListener(new RecorderInfoListener(this, 0));
            voiceDraftRecorder.setOnErrorListener((mediaRecorder, what, extra) -> {
                if (voiceDraftRecorder != mediaRecorder) return;
                finishVoiceDraft(false); voiceDraftTemp().delete();
                voiceDraftEvent("error", "failed", 0);
            });
            voiceDraftRecorder.prepare(); voiceDraftRecorder.start();
            voiceDraftStarted = SystemClock.elapsedRealtime();
            handler.postDelayed(voiceDraftMeter, 200);
            voiceDraftEvent("recording", "", 0);
        } catch (Exception error) {
            handler.removeCallbacks(voiceDraftMeter);
            if (voiceDraftRecorder != null) {
                voiceDraftRecorder.release(); voiceDraftRecorder = null;
            }
            voiceDraftTemp().delete(); voiceDraftEvent("error", "failed", 0);
        }
    }

    /**
     * Failure checks run in order: stop failed gives "failed", under 500 ms gives "short", a file
     * that is not a valid Ogg file gives "failed", and at least two meter reads with a peak under
     * 200 give "silence". Example: a 1.2-second take with 5 reads and peak 150 is rejected as
     * silence and its temp file deleted.
     */
    final void finishVoiceDraft(boolean notify) {
        if (voiceDraftRecorder == null) return;
        MediaRecorder old = voiceDraftRecorder; voiceDraftRecorder = null;
        handler.removeCallbacks(voiceDraftMeter);
        long duration = Math.min(20000L,
                Math.max(0, SystemClock.elapsedRealtime() - voiceDraftStarted));
        boolean clean = false;
        try { old.stop(); clean = true; } catch (RuntimeException ignored) { }
        finally { old.release(); }
        File temp = voiceDraftTemp();
        String failure = !clean ? "failed"
                : duration < 500 ? "short"
                : !isOggDraft(temp) ? "failed"
                : voiceDraftMeterReads >= 2 &&
                        voiceDraftPeak < 200 ? "silence" : "";
        boolean ready = failure.isEmpty();
        if (ready) {
            try {
                File clip = voiceDrafts.clipFile(voiceDraftCode, voiceDraftText);
                // The old clip is moved aside first and restored if renaming the new take fails,
                // so a failed save keeps the previous recording; any failure is reported as
                // "storage".
                File backup = new File(clip.getParentFile(), clip.getName() + ".old");
                backup.delete();
                if (clip.exists() && !clip.renameTo(backup)) throw new IOException();
                if (!temp.renameTo(clip)) {
                    backup.renameTo(clip);
                    throw new IOException();
                }
                backup.delete();
            } catch (Exception error) {
                failure = "storage"; ready = false;
            }
        }
        if (!ready) temp.delete();
        if (notify) voiceDraftEvent(ready ? "ready" : "error", failure, duration);
    }

    /**
     * Ends any draft recording, then plays the stored clip for this code and prompt; the code is
     * stored so events report it. A missing or invalid clip is reported as "missing".
     */
    final void playVoiceDraftNow(String code, String prompt) {
        finishVoiceDraft(false); releaseVoiceDraftPlayer();
        try {
            File clip = voiceDrafts.clipFile(code, prompt);
            if (!isOggDraft(clip)) throw new IOException();
            stopSamplePlayer(); stopPlayer(); if (neuralTts != null) neuralTts.cancel();
            if (tts != null) tts.stop();
            voiceDraftCode = code; voiceDraftText = prompt;
            voiceDraftPlayer = new MediaPlayer();
            voiceDraftPlayer.setDataSource(clip.getAbsolutePath());
            voiceDraftPlayer.setOnCompletionListener(
                    new PlaybackCompletionListener(this, 3));
            voiceDraftPlayer.setOnErrorListener(
                    new PlayerErrorListener(this, 3));
            voiceDraftPlayer.prepare(); voiceDraftPlayer.start();
            voiceDraftEvent("playing", "", 0);
        } catch (Exception error) {
            releaseVoiceDraftPlayer(); voiceDraftEvent("error", "missing", 0);
        }
    }

    boolean onVoiceDraftPlayError(MediaPlayer failed, int what, int extra) {
        if (voiceDraftPlayer == failed) {
            voiceDraftPlayer = null; failed.release(); voiceDraftEvent("error", "failed", 0);
        }
        return true;
    }

    /**
     * Like onNeuralPlayError but with no temporary file and no message when there is no utterance
     * id.
     */
    boolean onVoiceClipError(MediaPlayer old, int kind, int extra) {
        if (samplePlayer == old) {
            String id = sampleId;
            samplePlayer = null;
            sampleId = null;
            old.release();
            if (id != null) speechEvent(id, "error", "failed");
        }
        return true;
    }

    /**
     * Always reports the current draft code, empty when none, and clamps the peak to 0–32,767 and
     * the duration to 0–20,000 ms.
     */
    final void voiceDraftEvent(String phase, String error, long duration) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("code", voiceDraftCode == null ? "" : voiceDraftCode);
            payload.put("phase", phase);
            payload.put("error", error == null ? "" : error);
            payload.put("durationMs", Math.max(0,
                    Math.min(20000L, duration)));
            payload.put("peak", Math.max(0, Math.min(Short.MAX_VALUE, voiceDraftPeak)));
            event("voice-draft", payload.toString());
        } catch (Exception ignored) { }
    }

    void onRecordingComplete(MediaPlayer old) { stopPlayer(); }

    boolean onRecordingPlayError(MediaPlayer old, int kind, int extra) {
        stopPlayer(); event("message", "Не удалось воспроизвести запись");
        return true;
    }

    void onVoiceClipComplete(MediaPlayer old) {
        if (samplePlayer == old) {
            String id = sampleId;
            samplePlayer = null;
            sampleId = null;
            old.release();
            if (id != null) speechEvent(id, "done", "");
        }
    }

    void onVoiceDraftComplete(MediaPlayer old) {
        if (voiceDraftPlayer == old) {
            voiceDraftPlayer = null; old.release(); voiceDraftEvent("played", "", 0);
        }
    }

    /**
     * Limit callbacks from a replaced recorder are ignored.
     */
    void onPracticeRecordingLimitReached(MediaRecorder source, int kind, int extra) {
        if (voiceRecorder == source) finishPracticeVoice(true);
    }

    void onVoiceDraftLimitReached(MediaRecorder source, int kind, int extra) {
        if (voiceDraftRecorder == source) finishVoiceDraft(true);
    }

    final void releaseVoiceDraftPlayer() {
        MediaPlayer old = voiceDraftPlayer; voiceDraftPlayer = null;
        if (old != null) { try { old.stop(); } catch (Exception ignored) { } old.release(); }
    }

    /**
     * Asks the speech engine to install voice data, passing the locale's language, country and
     * variant when known; if no app handles that, it falls back to the speech settings.
     */
    final void openVoiceSettingsNow(String languageCode) {
        Locale locale = speechLocale(languageCode);
        Intent install = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
        if (locale != null) {
            install.putExtra("language", locale.getLanguage());
            install.putExtra("country", locale.getCountry());
            install.putExtra("variant", locale.getVariant());
        }
        try { refreshTtsOnResume = true; startActivity(install); }
        catch (Exception ignored) { openTtsSettingsNow(); }
    }

    /**
     * Tries the speech settings, then the general settings; the resume refresh flag is reset if
     * neither can open.
     */
    final void openTtsSettingsNow() {
        try { refreshTtsOnResume = true; startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
        catch (Exception ignored) {
            try { refreshTtsOnResume = true; startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (Exception second) { refreshTtsOnResume = false; event("message", "Не удалось открыть настройки синтеза речи Android"); }
        }
    }

    /**
     * The practice phrase is stored per account, while the voice clip and draft temp files are
     * shared cache files that account switching clears.
     */
    private File recordingFile() { return new File(accountFiles(activeAccount), "practice.m4a"); }

    private File voiceDraftTemp() { return new File(getCacheDir(), "voice-draft-current.ogg"); }

    private File voiceFile() { return new File(getCacheDir(), "voice-practice.m4a"); }

    /**
     * Checks size (128 bytes to 2 MiB) and that the file starts with the four-byte Ogg capture
     * pattern "OggS".
     */
    private boolean isOggDraft(File file) {
        if (!file.isFile() || file.length() < 128 ||
                file.length() > 2097152L) return false;
        try (InputStream input = new FileInputStream(file)) {
            byte[] marker = new byte[4];
            return input.read(marker) == 4 && marker[0] == 'O' && marker[1] == 'g'
                    && marker[2] == 'g' && marker[3] == 'S';
        } catch (Exception ignored) {
            return false;
        }
    }


    /**
     * Throws once the total would pass 8,388,608 bytes, for example on the chunk that crosses that
     * limit in a 9 MB file; the message reaches the user through the caller. Bytes are decoded as
     * UTF-8.
     */
    private String readLimited(InputStream input) throws IOException {
        if (input == null) throw new IOException("Нет данных");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (bytes.size() + read > MAX_BYTES) throw new IOException("Файл больше 8 МБ");
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Prefers the provider's display name, falls back to the last path segment, and returns an
     * empty string instead of null.
     */
    private String displayName(Uri uri) {
        String name = uri == null ? "" : uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) name = cursor.getString(column);
            }
        } catch (Exception ignored) {
        }
        return name == null ? "" : name;
    }

    /**
     * An empty result array, as after a cancelled dialog, counts as denied. Each request code gets
     * its own reply: the page microphone request is answered, the recording request shows a
     * message, and the practice voice and draft flows get idle or mic events.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (request == TRANSLATION_MICROPHONE && liveMicrophone != null) {
            liveMicrophone.respondToRequest(granted);
        }
        if (request == TRANSLATION_MICROPHONE) event("message", granted
                ? "Микрофон разрешён. Нажмите «Начать» в живом переводе."
                : "Для живого перевода нужен доступ к микрофону.");
        if (request == MICROPHONE) event("message", granted ? "Микрофон разрешён. Нажмите запись ещё раз."
                : "Запись выключена: доступ к микрофону не разрешён.");
        if (request == VOICE_MICROPHONE && voiceId != null) {
            voiceEvent(voiceId, granted ? "idle" : "error", granted ? "" : "mic", 0);
        }
        if (request == VOICE_DRAFT_MICROPHONE) {
            voiceDraftEvent(granted ? "idle" : "error", granted ? "" : "mic", 0);
        }
    }

}
