/*
 * Exercises system speech, microphone recording, practice takes, voice drafts and speech
 * recognition for translation, all through the JavaScript bridge of a Robolectric MainActivity.
 * Three shadows feed the app values the tests control. LevelRecorder fixes the recorder amplitude
 * and keeps each recorder, RateTts keeps the last speech rate, and ModelRecognizer captures the
 * recognition model download listener so a test fires progress and outcomes by hand. Results are
 * read from the page events PageShadow records. Timers and callbacks run on the main looper, which
 * only moves when idle or later drives it. start resets shared shadow state before building the
 * activity.
 */
package app.teacher.languages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.ModelDownloadListener;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Speech, recording, voice drafts and translation listening, driven through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, SpeechTest.LevelRecorder.class, SpeechTest.RateTts.class,
        SpeechTest.ModelRecognizer.class})
public class SpeechTest {
    /** MediaRecorder with a settable level, keeping every recorder the app builds. */
    @Implements(MediaRecorder.class)
    public static class LevelRecorder extends ShadowMediaRecorder {
        /**
         * The amplitude every recorder reports; draft tests set 1200 or 900 to give a peak, or 50
         * to get a silence refusal.
         */
        static int level;
        /**
         * Filled once per setOutputFile call, in order, so index 0 is the first recording a test
         * starts and each new recording appends the next.
         */
        static final List<MediaRecorder> made = new ArrayList<>();
        @RealObject MediaRecorder real;

        /**
         * Keeping the real object here ties it to the output path the app chose, which tests read
         * back through getOutputPath.
         */
        @Implementation @Override protected void setOutputFile(String path) {
            super.setOutputFile(path);
            made.add(real);
        }

        @Implementation protected int getMaxAmplitude() { return level; }
    }

    /** TextToSpeech that keeps the last speech rate it is given. */
    @Implements(TextToSpeech.class)
    public static class RateTts extends ShadowTextToSpeech {
        /**
         * Compared against the rates the bridge should pick: 0.9 by default, 0.7 for slow, 1.5
         * when 2.0 is asked.
         */
        static float rate;

        @Implementation protected int setSpeechRate(float speechRate) {
            rate = speechRate;
            return TextToSpeech.SUCCESS;
        }
    }

    /** The on-device recognizer, keeping the model download listener that the app hands it. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", minSdk = 35)
    public static class ModelRecognizer extends ShadowSpeechRecognizerImpl {
        static ModelDownloadListener listener;

        /**
         * Only stores the listener, so no download happens and the test decides whether progress,
         * success or a timeout comes first; the shadow applies from API 35.
         */
        @Implementation protected void triggerModelDownload(Intent intent, Executor executor, ModelDownloadListener downloads) {
            listener = downloads;
        }
    }

    // Every MediaPlayer the app creates, collected by the create listener set in start, so a test
    // reaches the newest one to check its state or inject an error.
    final List<MediaPlayer> players = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity a;
    WebAppBridge bridge;

    // The shadows' static fields would carry values from earlier tests, so they are reset before
    // the activity is built. Each media source reports 300 ms, so advancing 400 ms ends any
    // playback.
    @Before public void start() {
        PageShadow.scripts.clear();
        LevelRecorder.made.clear();
        LevelRecorder.level = 0;
        RateTts.rate = 0;
        ModelRecognizer.listener = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        bridge = PageShadow.bridge(a);
    }

    // Invokes the listener the app gave TextToSpeech, as the engine would once loaded; before
    // this, practice speech is answered with a waiting error.
    void ttsReady() {
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    // Granting through the application shadow makes later permission checks pass; a granted result
    // callback alone does not, as the practice voice test shows.
    void grantMicrophone() { shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // Advances the main looper's clock so delayed posts run, such as listening timeouts and
    // recording limits.
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static Voice voice(String name, Locale locale, int quality, boolean network, String... features) {
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, Set.of(features));
    }

    /** Field values of the JSON events with this name, in order. */
    static List<String> field(String event, String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (String payload : PageShadow.events(event)) values.add(new JSONObject(payload).optString(name));
        return values;
    }

    static JSONObject last(String event) throws Exception { return new JSONObject(PageShadow.last(event)); }

    // Writes size bytes, zero except the ASCII head at the start, creating parent folders; head
    // must fit in size or arraycopy throws. Draft tests use "OggS" or "RIFF" as head to pass or
    // fail the format check.
    static File write(File file, String head, int size) throws Exception {
        byte[] bytes = new byte[size];
        byte[] start = head.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(start, 0, bytes, 0, start.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        return file;
    }

    File draftTemp() { return new File(a.getCacheDir(), "voice-draft-current.ogg"); }

    File practiceTake() { return new File(a.getCacheDir(), "voice-practice.m4a"); }

    ShadowSpeechRecognizer recognizer() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    // 1400 repeats of "word " make 7000 characters, queued with QUEUE_ADD as chunks of 2999, 3000
    // and 1001 that join back to the text.
    @Test public void speakQueuesLongTextInChunksWithTheBestOfflineVoice() {
        ttsReady();
        ShadowTextToSpeech.addVoice(voice("gb-best", Locale.UK, 500, false));
        ShadowTextToSpeech.addVoice(voice("us-low", Locale.US, 300, false));
        ShadowTextToSpeech.addVoice(voice("us-high", Locale.US, 350, false));
        ShadowTextToSpeech.addVoice(voice("us-network", Locale.US, 500, true));
        ShadowTextToSpeech.addVoice(voice("us-missing", Locale.US, 500, false,
                TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
        ShadowTextToSpeech.addVoice(voice("nz", new Locale("en", "NZ"), 900, false));
        String text = "word ".repeat(1400);
        bridge.speak(text, "en", false);
        idle();
        assertEquals(0.9f, RateTts.rate, 0f);
        ShadowTextToSpeech tts = shadowOf(a.tts);
        List<String> chunks = tts.getSpokenTextList();
        assertEquals(Arrays.asList(2999, 3000, 1001), Arrays.asList(chunks.get(0).length(),
                chunks.get(1).length(), chunks.get(2).length()));
        assertEquals(text, String.join("", chunks));
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        // us-high wins: gb-best and nz are for other countries, us-network needs the network,
        // us-missing carries the not-installed feature, and 350 ranks above us-low's 300.
        assertEquals("us-high", tts.getCurrentVoice().getName());

        bridge.speakAtRate("Bonjour", "fr", 2.0);
        bridge.speak("Hallo", "xx", true);
        idle();
        // fr has no installed voice and xx is unknown, so each request posts its own message, in
        // that order.
        assertEquals(Arrays.asList("Для озвучивания скачайте офлайн-голос этого языка в настройках Android.",
                "Неизвестный язык"), PageShadow.events("message"));
        bridge.speakAtRate("Hello", "en", 2.0);
        idle();
        assertEquals("Hello", tts.getLastSpokenText());
        // A requested 2.0 is capped at 1.5, and the slow flag sets 0.7.
        assertEquals(1.5f, RateTts.rate, 0f);
        bridge.speak("Hello", "en", true);
        idle();
        assertEquals(0.7f, RateTts.rate, 0f);

        bridge.stopAudio();
        idle();
        assertTrue(tts.isStopped());
    }

    @Test public void practiceSpeechReportsItsPhasesAndTheSystemVoiceCheck() throws Exception {
        // Before onInit, the practice request is answered with error "waiting" and the voice check
        // only reaches "checking".
        bridge.speakPractice("listen-early", "Hello", false, "en");
        bridge.checkSystemVoice("en", "scene-voice-1");
        idle();
        assertEquals("waiting", last("speech").getString("error"));
        assertEquals("checking", last("system-voice-status").getString("phase"));

        ttsReady();
        ShadowTextToSpeech.addVoice(voice("us", Locale.US, 300, false));
        bridge.speakPractice("listen-a", "Hello", true, "en");
        idle();
        idle();
        // Practice speech flushes the queue instead of adding to it, and the slow flag gives 0.7.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(a.tts).getQueueMode());
        assertEquals(0.7f, RateTts.rate, 0f);
        // The first "error" is the early waiting report; this request adds started and done.
        assertEquals(Arrays.asList("error", "started", "done"), field("speech", "phase"));
        bridge.speakPracticeAtRate("listen-b", "Bonjour", 1.2, "fr");
        bridge.speakPracticeAtRate("not-a-listen-id", "Hello", 1.2, "en");
        idle();
        assertEquals("{\"id\":\"listen-b\",\"phase\":\"error\",\"error\":\"missing\"}", PageShadow.last("speech"));
        // The four events are error, started, done and listen-b's missing error, so
        // not-a-listen-id produced no speech event.
        assertEquals(4, PageShadow.events("speech").size());
        bridge.speakPracticeAtRate("listen-c", "Hello", 1.2, "en");
        idle();
        assertEquals(1.2f, RateTts.rate, 0f);
        bridge.speakPracticeAtRate("listen-d", "Hello", 2.0, "en");
        idle();
        // 1.2 passes through unchanged; 2.0 is capped at 1.5.
        assertEquals(1.5f, RateTts.rate, 0f);

        bridge.checkSystemVoice("en", "scene-voice-2");
        bridge.checkSystemVoice("fr", "scene-voice-3");
        idle();
        // The earlier check stays "checking"; en is ready now that a US voice exists and fr is
        // missing.
        assertEquals(Arrays.asList("checking", "ready", "missing"), field("system-voice-status", "phase"));
    }

    @Test public void settingsScreensOpenAndReturningRestartsSystemSpeech() {
        TextToSpeech first = a.tts;
        bridge.openVoiceSettings("pt");
        idle();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", install.getAction());
        // pt opens the system voice-data install screen with country BR.
        assertEquals("BR", install.getStringExtra("country"));
        bridge.openTtsSettings();
        idle();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // Pausing and resuming replaces the TextToSpeech instance and shuts the old one down.
        controller.pause().resume();
        assertNotSame(first, a.tts);
        assertTrue(shadowOf(first).isShutdown());
    }

    @Test public void recordingToggleAsksForTheMicrophoneThenRecordsAndPlays() throws Exception {
        bridge.toggleRecording();
        idle();
        // Without the permission, the toggle requests it under code 103; a denied result (-1)
        // posts a message and no recording starts.
        assertEquals(103, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(103, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        idle();
        assertEquals("Запись выключена: доступ к микрофону не разрешён.", PageShadow.last("message"));
        bridge.playRecording();
        idle();
        assertEquals("Сначала запишите свою фразу", PageShadow.last("message"));

        grantMicrophone();
        bridge.toggleRecording();
        idle();
        assertTrue(a.recording);
        File take = new File(shadowOf(LevelRecorder.made.get(0)).getOutputPath());
        // The take goes to practice.m4a in the files dir; writing 256 bytes gives playback an
        // existing file.
        assertEquals(new File(a.getFilesDir(), "practice.m4a"), take);
        write(take, "", 256);
        bridge.playRecording();
        idle();
        // Playing while a recording runs is refused with a message.
        assertEquals("Сначала остановите запись", PageShadow.last("message"));
        bridge.toggleRecording();
        idle();
        assertEquals(Arrays.asList("true", "false"), PageShadow.events("recording"));
        bridge.playRecording();
        idle();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The clip lasts 300 ms, so 400 ms later the player has finished and reached END.
        later(400);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        bridge.toggleRecording();
        idle();
        // A recording left running stops itself within 60 seconds and reports false.
        later(60_000);
        assertFalse(a.recording);
        assertEquals("false", PageShadow.last("recording"));
    }

    @Test public void practiceVoiceRecordsPausesPlaysStopsAndClears() throws Exception {
        bridge.recordPracticeVoice("voice-a");
        idle();
        assertEquals(104, shadowOf(a).getLastRequestedPermission().requestCode);
        // The result says granted, but the shadow still lacks the permission until
        // grantMicrophone, so the phases show permission then idle before recording.
        a.onRequestPermissionsResult(104, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        grantMicrophone();
        bridge.recordPracticeVoice("voice-a");
        idle();
        write(practiceTake(), "", 200);
        later(500);
        bridge.stopPracticeVoice("voice-a");
        idle();
        assertEquals(Arrays.asList("permission", "idle", "recording", "ready"), field("voice", "phase"));
        // The recorder ran 500 ms of looper clock before stopping, so the reported duration is at
        // least that.
        assertTrue(last("voice").getInt("durationMs") >= 500);

        bridge.playPracticeVoice("voice-a");
        idle();
        bridge.pausePracticeVoice("voice-a");
        idle();
        // The request id passed here comes back on the played event.
        bridge.playPracticeVoiceRequest("voice-a", "play-1");
        idle();
        later(400);
        JSONObject played = last("voice");
        assertEquals("played", played.getString("phase"));
        assertEquals("play-1", played.getString("request"));
        bridge.clearPracticeVoice("voice-a");
        bridge.playPracticeVoice("voice-a");
        idle();
        // After the first four phases: play, pause back to idle, play again, played on completion,
        // then error because clearing deleted the take.
        assertEquals(Arrays.asList("playing", "idle", "playing", "played", "error"),
                field("voice", "phase").subList(4, 9));
        assertFalse(practiceTake().exists());
    }

    @Test public void practiceTakesTooShortAreRefusedAndAReplacedRecorderIsIgnored() throws Exception {
        grantMicrophone();
        bridge.recordPracticeVoice("voice-a");
        idle();
        // A 100 ms take is refused as short on pause and its file deleted.
        later(100);
        write(practiceTake(), "", 200);
        bridge.pausePracticeVoice("voice-a");
        idle();
        assertEquals("short", last("voice").getString("error"));
        assertFalse(practiceTake().exists());

        bridge.recordPracticeVoice("voice-a");
        bridge.recordPracticeVoice("voice-b");
        idle();
        // Index 0 came from the first take; voice-a and voice-b each build a recorder, and
        // starting voice-b replaces voice-a's.
        MediaRecorder replaced = LevelRecorder.made.get(1);
        MediaRecorder current = LevelRecorder.made.get(2);
        int before = PageShadow.events("voice").size();
        shadowOf(replaced).getErrorListener().onError(replaced, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        shadowOf(replaced).getInfoListener().onInfo(replaced, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        // Error and info callbacks from the replaced recorder add no events.
        assertEquals(before, PageShadow.events("voice").size());
        write(practiceTake(), "", 200);
        later(30_000);
        shadowOf(current).getInfoListener().onInfo(current, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        // Max duration reached on the current recorder after 30 s finishes it as ready with
        // durationMs 30000.
        assertEquals("{\"id\":\"voice-b\",\"phase\":\"ready\",\"error\":\"\",\"durationMs\":30000}", PageShadow.last("voice"));
    }

    @Test public void voiceDraftRecordsPlaysExportsAndIsRemoved() throws Exception {
        // With nothing recorded: two phrases, none recorded, zero bytes.
        assertEquals("{\"code\":\"en\",\"total\":2,\"recorded\":[],\"bytes\":0}",
                bridge.voiceDraftStatus("en", "[\"One\",\"Two\"]"));
        bridge.recordVoiceDraft("en", "Two");
        idle();
        // Drafts ask under code 108; a denial gives phases permission then error with error "mic".
        a.onRequestPermissionsResult(108, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        idle();
        assertEquals(Arrays.asList("permission", "error"), field("voice-draft", "phase"));
        assertEquals("mic", last("voice-draft").getString("error"));

        grantMicrophone();
        LevelRecorder.level = 1200;
        bridge.recordVoiceDraft("en", "Two");
        idle();
        // With amplitude 1200, a 300-byte take starting with OggS and 700 ms of clock, stopping
        // yields ready with peak 1200, and the status lists index 1 (the position of "Two") with
        // 300 bytes.
        byte[] take = Files.readAllBytes(write(draftTemp(), "OggS", 300).toPath());
        later(700);
        bridge.stopVoiceDraft();
        idle();
        JSONObject ready = last("voice-draft");
        assertEquals("ready", ready.getString("phase"));
        assertEquals(1200, ready.getInt("peak"));
        assertEquals("{\"code\":\"en\",\"total\":2,\"recorded\":[1],\"bytes\":300}",
                bridge.voiceDraftStatus("en", "[\"One\",\"Two\"]"));

        bridge.playVoiceDraft("en", "Two");
        idle();
        later(400);
        bridge.playVoiceDraft("en", "Two");
        idle();
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        // After the first four phases: the first playback ends as played after 400 ms, the second
        // fails through the injected player error.
        assertEquals(Arrays.asList("playing", "played", "playing", "error"), field("voice-draft", "phase").subList(4, 8));

        bridge.exportVoiceDraft("en", "My voice", "CC-BY-4.0", "Me", "[\"One\",\"Two\"]");
        idle();
        // Export asks where to save under code 109; the registered output stream captures the zip
        // the app writes.
        assertEquals(109, shadowOf(a).getNextStartedActivityForResult().requestCode);
        Uri target = Uri.parse("content://drafts/draft.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(target, zip);
        a.onActivityResult(109, Activity.RESULT_OK, new Intent().setData(target));
        // Polls with short sleeps, up to 10 s, until the saved message appears, since one idle is
        // not enough for the export to finish.
        for (int i = 0; i < 500 && !PageShadow.events("message").contains("Черновик голоса сохранён"); i++) {
            Thread.sleep(20);
            idle();
        }
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            assertEquals("draft.json", entries.getNextEntry().getName());
            JSONObject manifest = new JSONObject(new String(entries.readAllBytes(), StandardCharsets.UTF_8));
            // Only one of the two phrases is recorded, so complete is false; the clip entry named
            // in the manifest comes second and holds exactly the take's bytes.
            assertEquals(1, manifest.getInt("recorded"));
            assertFalse(manifest.getBoolean("complete"));
            assertEquals(manifest.getJSONArray("clips").getJSONObject(0).getString("file"), entries.getNextEntry().getName());
            assertArrayEquals(take, entries.readAllBytes());
        }

        bridge.removeVoiceDraft("en", "Two");
        idle();
        // Removing reports deleted and empties the status; a later playback reports missing.
        assertEquals("deleted", last("voice-draft").getString("phase"));
        assertEquals("{\"code\":\"en\",\"total\":2,\"recorded\":[],\"bytes\":0}",
                bridge.voiceDraftStatus("en", "[\"One\",\"Two\"]"));
        bridge.playVoiceDraft("en", "Two");
        idle();
        assertEquals("missing", last("voice-draft").getString("error"));
    }

    @Test public void voiceDraftTakesThatAreShortSilentOrNotOggAreRefused() throws Exception {
        grantMicrophone();
        String[] expected = {"short", "silence", "failed"};
        for (String failure : expected) {
            // short is 300 ms at level 50, silence is 700 ms at level 50, failed is 700 ms at
            // level 900 with a RIFF head; each is refused and its temp file deleted.
            LevelRecorder.level = failure.equals("failed") ? 900 : 50;
            bridge.recordVoiceDraft("en", "Hello");
            idle();
            write(draftTemp(), failure.equals("failed") ? "RIFF" : "OggS", 300);
            later(failure.equals("short") ? 300 : 700);
            bridge.stopVoiceDraft();
            idle();
            JSONObject result = last("voice-draft");
            assertEquals(failure, "error", result.getString("phase"));
            assertEquals(failure, result.getString("error"));
            assertFalse(draftTemp().exists());
        }
        assertEquals("{\"code\":\"en\",\"total\":1,\"recorded\":[],\"bytes\":0}",
                bridge.voiceDraftStatus("en", "[\"Hello\"]"));
        // An empty phrase list gives error "invalid" with an empty code and zero counts.
        assertEquals("{\"code\":\"\",\"total\":0,\"recorded\":[],\"bytes\":0,\"error\":\"invalid\"}",
                bridge.voiceDraftStatus("en", "[]"));
    }

    @Test public void translationListeningReportsResultsErrorsAndTimeouts() throws Exception {
        assertEquals("{\"offline\":true,\"system\":false}", bridge.translationSpeechStatus());
        bridge.startTranslationListening("translation-a", "en", false);
        idle();
        // Without the microphone, listening reports a permission error; a granted result for code
        // 114 then posts a message.
        assertEquals("permission", last("translation-speech").getString("error"));
        a.onRequestPermissionsResult(114, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        idle();
        assertEquals("Микрофон разрешён. Нажмите «Начать» в живом переводе.", PageShadow.last("message"));

        grantMicrophone();
        bridge.startTranslationListening("translation-a", "pt", false);
        idle();
        ShadowSpeechRecognizer listening = recognizer();
        // pt is handed to the recognizer as pt-BR.
        assertEquals("pt-BR", listening.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        listening.triggerOnReadyForSpeech(new Bundle());
        Bundle words = new Bundle();
        words.putStringArrayList("results_recognition", new ArrayList<>(Collections.singletonList("olá")));
        listening.triggerOnPartialResults(words);
        listening.triggerOnEndOfSpeech();
        listening.triggerOnResults(words);
        idle();
        // The first "error" is the permission report; then come ready, partial, processing at end
        // of speech, and final carrying the text.
        assertEquals(Arrays.asList("error", "ready", "partial", "processing", "final"), field("translation-speech", "phase"));
        assertEquals("olá", last("translation-speech").getString("text"));

        // Each raw recognizer error code is paired with the page error name it must produce; some
        // codes share a name.
        int[] codes = {6, 7, 9, 12, 13, 3, 8, 1, 2, 5};
        String[] names = {"silence", "no-match", "permission", "language", "language", "microphone",
                "microphone", "network", "network", "recognition"};
        for (int i = 0; i < codes.length; i++) {
            bridge.startTranslationListening("translation-a", "en", false);
            idle();
            recognizer().triggerOnError(codes[i]);
            idle();
            assertEquals(names[i], last("translation-speech").getString("error"));
        }

        bridge.startTranslationListening("translation-b", "en", false);
        idle();
        ShadowSpeechRecognizer stopped = recognizer();
        bridge.stopTranslationListening();
        idle();
        // Stopping destroys the recognizer; results delivered afterwards and a further 60 s add no
        // events, neither a result nor a timeout.
        assertTrue(stopped.isDestroyed());
        int reports = PageShadow.events("translation-speech").size();
        stopped.triggerOnResults(words);
        later(60_000);
        assertEquals(reports, PageShadow.events("translation-speech").size());

        bridge.startTranslationListening("translation-c", "en", false);
        idle();
        // A session with no recognizer callbacks ends within 60 s as a timeout error.
        later(60_000);
        assertEquals("{\"id\":\"translation-c\",\"phase\":\"error\",\"text\":\"\",\"error\":\"timeout\"}",
                PageShadow.last("translation-speech"));
        // When on-device recognition is unavailable, listening fails at once with
        // offline-unavailable.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        bridge.startTranslationListening("translation-d", "en", false);
        idle();
        assertEquals("offline-unavailable", last("translation-speech").getString("error"));
    }

    @Test public void recognitionModelDownloadReportsProgressOutcomeAndTimeout() throws Exception {
        bridge.downloadTranslationSpeech("en");
        idle();
        ModelDownloadListener callback = ModelRecognizer.listener;
        // Progress 40 posts model-progress; 300 s without an outcome then posts a model-error
        // timeout.
        callback.onProgress(40);
        idle();
        assertEquals(Collections.singletonList("model-progress"), field("translation-speech", "phase"));
        later(300_000);
        assertEquals("{\"id\":\"translation-model-en\",\"phase\":\"model-error\",\"text\":\"\",\"error\":\"timeout\"}",
                PageShadow.last("translation-speech"));
        // This success arrives after the timeout and adds no event, as the phase list below
        // confirms.
        callback.onSuccess();

        bridge.downloadTranslationSpeech("en");
        idle();
        // A prompt success posts model-ready, and the following 300 s add no timeout.
        ModelRecognizer.listener.onSuccess();
        later(300_000);
        assertEquals(Arrays.asList("model-progress", "model-error", "model-ready"), field("translation-speech", "phase"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        bridge.downloadTranslationSpeech("en");
        idle();
        assertEquals("unavailable", last("translation-speech").getString("error"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        bridge.downloadTranslationSpeech("en");
        idle();
        ShadowSpeechRecognizer starting = recognizer();
        // Destroying the activity also destroys the recognizer the pending download started.
        controller.pause().stop().destroy();
        assertTrue(starting.isDestroyed());
    }
}
