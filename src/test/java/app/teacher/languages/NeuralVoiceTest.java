/*
 * Drives neural voice packs end to end through the activity's JavaScript bridge under Robolectric,
 * reading results from the page events PageShadow records. Helpers build a signed pack zip from
 * three inputs: a payload, a map of files the manifest lists, and a map of files actually zipped.
 * Tests install a pack in one of three ways: through the document picker, through a download
 * behind a license dialog, or with a direct install call. They then check speech phases, installed
 * status, refusals and the fallback to system speech. Background work is awaited with settle or
 * until, because its results are posted back to the main looper and only take effect once it is
 * idled.
 */
package app.teacher.languages;

import static app.teacher.languages.PageShadow.idle;
import static app.teacher.languages.PageShadow.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class NeuralVoiceTest {
    /**
     * The seven config keys a Supertonic payload carries; supertonic maps each to "<key>.onnx",
     * and the missing-file test writes every one except the vocoder file.
     */
    static final String[] SUPERTONIC = {"durationPredictor", "textEncoder", "vectorEstimator", "vocoder", "ttsJson", "unicodeIndexer", "voiceStyle"};
    MainActivity a;
    /**
     * The object the page reaches as TeacherAndroid; most steps go through it, so they see the app
     * as the page does.
     */
    WebAppBridge bridge;

    /**
     * The recorded scripts are cleared first because PageShadow keeps them in a static list that
     * would otherwise hold events from earlier tests.
     */
    @Before public void start() {
        PageShadow.scripts.clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = PageShadow.bridge(a);
        // Every media source reports 400 ms, so advancing the main looper one second lets a played
        // clip reach its done phase.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    static byte[] bytes(String text) { return text.getBytes(UTF_8); }

    /**
     * Builds the unsigned manifest body with schema and version fixed at 1; zip later adds the
     * files list and signs it, so a test can add fields such as languages before packing.
     */
    static JSONObject payload(String code, String engine, String license, JSONObject config) throws Exception {
        return new JSONObject().put("schema", 1).put("code", code).put("version", 1).put("engine", engine)
                .put("name", "Voice " + code).put("license", license).put("reviewer", "Reviewer").put("config", config);
    }

    /**
     * A VITS config names only a model and a tokens file, matching the two names vitsFiles
     * supplies.
     */
    static JSONObject vits(String code) throws Exception {
        return payload(code, "sherpa-onnx-vits", "CC-BY-4.0", new JSONObject().put("model", "m.onnx").put("tokens", "tokens.txt"));
    }

    /**
     * LinkedHashMap keeps insertion order, so the manifest's files list and the zip entries come
     * out in the same order.
     */
    static Map<String, byte[]> vitsFiles() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("m.onnx", bytes("onnx"));
        files.put("tokens.txt", bytes("a 1\n"));
        return files;
    }

    /**
     * Unlike vits, a Supertonic payload lists its languages; the download test passes "de" and
     * "en" and later finds the pack by "en".
     */
    static JSONObject supertonic(String code, String... languages) throws Exception {
        JSONObject config = new JSONObject();
        for (String field : SUPERTONIC) config.put(field, field + ".onnx");
        return payload(code, "sherpa-onnx-supertonic", "OpenRAIL-M", config).put("languages", new JSONArray(languages));
    }

    /** A pack: manifest.json (signed, its files list made from listed) plus model/name for each zipped entry. */
    static byte[] zip(JSONObject payload, Map<String, byte[]> listed, Map<String, byte[]> zipped) throws Exception {
        // Each entry records path, length and SHA-256 hex of the listed bytes, not the zipped
        // ones, so a test can zip different content under a listed name and fail the digest check.
        JSONArray files = new JSONArray();
        for (Map.Entry<String, byte[]> file : listed.entrySet()) {
            files.put(new JSONObject().put("path", file.getKey()).put("bytes", file.getValue().length).put("sha256",
                    LanguagePackInstaller2.toHex(MessageDigest.getInstance("SHA-256").digest(file.getValue()))));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // payload.put changes the caller's object too: the files array is written into the
            // passed JSONObject before TestKeys signs the envelope.
            zip.write(bytes(TestKeys.envelope(payload.put("files", files))));
            for (Map.Entry<String, byte[]> file : zipped.entrySet()) {
                // The manifest sits at the zip root and pack files under model/, so a name like
                // ../escape.onnx becomes model/../escape.onnx, which the installer refuses as
                // "entry".
                zip.putNextEntry(new ZipEntry("model/" + file.getKey()));
                zip.write(file.getValue());
            }
        }
        return out.toByteArray();
    }

    /** Lets the engine's queued work finish, then runs what it posted. */
    void settle() throws Exception {
        idle();
        a.neuralTts.executor.submit(() -> { }).get();
        idle();
    }

    List<String> phases(String id) throws Exception {
        List<String> phases = new ArrayList<>();
        // Speech events are filtered by practice id so phases from other requests don't mix in;
        // the order is the order the page received them.
        for (String payload : PageShadow.events("speech")) {
            JSONObject event = new JSONObject(payload);
            if (id.equals(event.getString("id"))) phases.add(event.getString("phase"));
        }
        return phases;
    }

    JSONArray installed() throws Exception { return new JSONObject(bridge.neuralVoiceStatus()).getJSONArray("installed"); }

    /** The consent dialog the background install waits for, once it is showing. */
    static AlertDialog consentDialog(Dialog previous) throws InterruptedException {
        // Passing the dialog already seen makes the second download wait for a new dialog instead
        // of taking the declined one, which ShadowDialog still reports as latest.
        until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void importsVitsPackThroughThePickerSpeaksAPracticeLineAndRemovesIt() throws Exception {
        Map<String, byte[]> files = vitsFiles();
        Uri uri = Uri.parse("content://picked/fi.teacherneural");
        // The content resolver serves the pack at this URI, so the picker result delivered below
        // can hand it to the import without real storage.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(zip(vits("fi"), files, files)));
        bridge.importNeuralVoice();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The import opens the system document picker for a result; the test checks the request
        // code and action, then delivers the picked URI itself.
        assertEquals(107, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The install runs after the picker result; until keeps idling while busy is set and once
        // more after, so the posted status is applied before installed is read.
        until(() -> !a.neuralVoices.busy);
        JSONObject voice = installed().getJSONObject(0);
        assertEquals("fi", voice.getString("code"));
        assertEquals("sherpa-onnx-vits", voice.getString("engine"));

        bridge.speakPractice("listen-1", "Hyvää huomenta", false, "fi");
        settle();
        // After settle the clip has started but its 400 ms haven't passed, so done only appears
        // once the looper clock is advanced a second.
        assertEquals(List.of("waiting", "started"), phases("listen-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("waiting", "started", "done"), phases("listen-1"));
        // No file whose name starts with neural- may remain in the cache once playback is done.
        assertEquals(0, a.getCacheDir().list((dir, name) -> name.startsWith("neural-")).length);

        // Removing posts a neural-voices event whose installed list is empty and deletes the
        // pack's folder.
        bridge.removeNeuralVoice("fi");
        idle();
        assertEquals(0, new JSONObject(PageShadow.last("neural-voices")).getJSONArray("installed").length());
        assertFalse(new File(a.neuralVoices.voicesDir, "fi").exists());
    }

    @Test
    public void downloadsOpenRailSupertonicPackOnlyOnceTheLicenseIsAccepted() throws Exception {
        StandInService.ensureStarted();
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String field : SUPERTONIC) files.put(field + ".onnx", bytes(field));
        files.put("MODEL_LICENSE.txt", bytes("OpenRAIL-M license text"));
        Files.write(StandInService.files().resolve("neural-test-sup.teacherneural"), zip(supertonic("sup", "de", "en"), files, files));
        String url = "https://downloads.example/neural-test-sup.teacherneural";

        bridge.downloadNeuralVoice(url);
        // The first download shows the consent dialog; declining must end the job with an empty
        // error and nothing installed.
        AlertDialog declined = consentDialog(null);
        declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> !a.neuralVoices.busy);
        assertEquals("", new JSONObject(bridge.neuralVoiceStatus()).getString("error"));
        assertEquals(0, installed().length());

        bridge.downloadNeuralVoice(url);
        AlertDialog dialog = consentDialog(declined);
        assertEquals("Supertonic voice license · OpenRAIL-M", shadowOf(dialog).getTitle().toString());
        Button agree = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Agree starts disabled; checking the box at child index 1 of the dialog's view enables it
        // before the click.
        assertFalse(agree.isEnabled());
        ((CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setChecked(true);
        agree.performClick();
        until(() -> !a.neuralVoices.busy);
        JSONObject voice = installed().getJSONObject(0);
        assertEquals("sup", voice.getString("code"));
        assertEquals("[\"de\",\"en\"]", voice.getJSONArray("languages").toString());
        // findPack matches a language the pack lists, not only its code "sup".
        assertNotNull(a.neuralVoices.findPack("en"));
    }

    @Test
    public void refusesUnlistedFileUnsafePathWrongDigestAndLanguagesOnVits() throws Exception {
        Map<String, byte[]> files = vitsFiles();
        // Three copies of the good map are each altered one way and zipped, while the manifest
        // still lists only the original two files.
        Map<String, byte[]> unlisted = new LinkedHashMap<>(files), unsafe = new LinkedHashMap<>(files), tampered = new LinkedHashMap<>(files);
        unlisted.put("extra.bin", bytes("x"));
        unsafe.put("../escape.onnx", bytes("x"));
        // "ONNX" is as long as "onnx", so the listed byte count still matches and only the SHA-256
        // differs.
        tampered.put("m.onnx", bytes("ONNX"));
        refused("files", zip(vits("fi"), files, unlisted));
        refused("entry", zip(vits("fi"), files, unsafe));
        refused("digest", zip(vits("fi"), files, tampered));
        // Every file here checks out; a languages list alone makes a VITS pack refused.
        refused("languages", zip(vits("fi").put("languages", new JSONArray().put("fi")), files, files));
        // None of the refused packs leaves anything in voicesDir.
        assertEquals(0, a.neuralVoices.voicesDir.list().length);
    }

    void refused(String reason, byte[] pack) {
        // install is called directly on the test thread, so its SecurityException reaches
        // assertThrows with the short reason as its message.
        SecurityException e = assertThrows(SecurityException.class, () -> a.neuralVoices.install(new ByteArrayInputStream(pack)));
        assertEquals(reason, e.getMessage());
    }

    @Test
    public void packMissingAModelFileFallsBackToSystemSpeechAndFailsTheVoiceTest() throws Exception {
        // The pack is written straight into voicesDir, skipping install and its checks: a signed
        // manifest and every model file except the vocoder.
        File pack = new File(a.neuralVoices.voicesDir, "de");
        assertTrue(pack.mkdirs());
        Files.write(new File(pack, "manifest.json").toPath(), bytes(TestKeys.envelope(supertonic("de", "de"))));
        for (String field : SUPERTONIC) if (!field.equals("vocoder")) Files.write(new File(pack, field + ".onnx").toPath(), bytes(field));
        // A German system voice plus onInit SUCCESS make the system engine ready for the fallback
        // below.
        ShadowTextToSpeech.addVoice(new Voice("de-local", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();

        bridge.speakPractice("listen-2", "Guten Morgen", false, "de");
        settle();
        // With the pack incomplete, the practice line goes to the system TextToSpeech and still
        // reports waiting, started and done.
        assertEquals("Guten Morgen", shadowOf(a.tts).getLastSpokenText());
        idle();
        assertEquals(List.of("waiting", "started", "done"), phases("listen-2"));

        bridge.testNeuralVoice("Guten Tag", "de", 1.0);
        settle();
        // testNeuralVoice does not fall back; it posts a failure message instead.
        assertEquals("Не удалось проверить нейроголос", PageShadow.last("message"));
    }
}
