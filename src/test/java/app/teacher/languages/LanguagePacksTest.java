/*
 * Drives MainActivity under Robolectric through its WebAppBridge to install language packs, course
 * levels and voice packs from three sources: the document picker, a download URL and a view intent
 * that opens the app. The builders make JSON payloads wrapped in TestKeys envelopes, and voice
 * packs as zips. Each job is awaited with settled, which returns the status event pushed once the
 * job is no longer busy and then clears PageShadow.scripts, so the next call sees only its own
 * job's event. Installed items are read back through the WebView client's request interception,
 * where a path that is not installed answers 403.
 */
package app.teacher.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInService;

/** Language packs, course levels and native voice packs: install, serve, speak, remove and refuse. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class LanguagePacksTest {
    /**
     * Scripts the page received collect in a static list shared by all tests, so each test starts
     * with it empty.
     */
    @Before public void clear() { PageShadow.scripts.clear(); }

    // ---- sample builders ----

    static JSONArray list(String prefix, int n) {
        // Builds n numbered strings, e.g. list("mot", 3) gives ["mot 0", "mot 1", "mot 2"]; the
        // counts callers choose are what the assertions later check, such as the 32 words.
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(prefix + " " + i);
        return a;
    }

    static JSONObject pack(String code, int version) throws Exception {
        // A complete pack payload: each of the ten components is flagged present and given an
        // interface text, with 12 situations of 6 actions each, 20 foundation symbols, 32 words
        // and 6 entries for every remaining list.
        JSONObject p = new JSONObject().put("schema", 1).put("code", code).put("version", version).put("name", "Français")
                .put("direction", "ltr").put("level", "starter-a1");
        JSONObject parts = new JSONObject(), ui = new JSONObject();
        for (String c : new String[]{"interface", "words", "situations", "foundation", "dialogues", "practice", "grammar",
                "phonetics", "minimalPairs", "culture"}) { parts.put(c, true); ui.put(c, "Texte " + c); }
        JSONArray situations = new JSONArray(), foundation = new JSONArray();
        for (int i = 0; i < 12; i++) situations.put(list("action " + i, 6));
        for (int i = 0; i < 20; i++) foundation.put(new JSONObject().put("symbol", "a" + i).put("sound", "son " + i));
        p.put("components", parts).put("interface", ui).put("words", list("mot", 32)).put("situations", situations)
                .put("foundation", foundation);
        for (String l : new String[]{"dialogues", "practice", "grammar", "phonetics", "minimalPairs", "culture"}) p.put(l, list(l, 6));
        return p;
    }

    static JSONObject level(String code, String level, int version) throws Exception {
        // One copy block is shared by every interface language in
        // LanguagePackInstaller.languageCodes; its 12 vocabulary meanings, 6 phrase meanings and 2
        // grammar notes match the 12, 6 and 2 target entries that each module carries.
        JSONObject copy = new JSONObject().put("title", "Titre").put("goal", "Goal of the module").put("readingPrompt", "Read the text")
                .put("writingPrompt", "Write a reply").put("speakingPrompt", "Say it aloud").put("vocabularyMeanings", list("m", 12))
                .put("phraseMeanings", list("p", 6)).put("grammarNotes", list("g", 2));
        JSONObject interfaces = new JSONObject();
        for (String c : LanguagePackInstaller.languageCodes) interfaces.put(c, copy);
        JSONArray modules = new JSONArray();
        // Twelve modules, which the installed item later reports as its module count.
        for (int i = 0; i < 12; i++) modules.put(new JSONObject().put("id", "module-" + i).put("interfaces", interfaces)
                .put("target", new JSONObject().put("text", "Ein Text über den Alltag in der Stadt, ".repeat(3))
                        .put("vocabulary", list("Wort", 12)).put("phrases", list("Satz", 6)).put("grammar", list("Regel", 2))));
        return new JSONObject().put("schema", 1).put("code", code).put("level", level).put("version", version).put("name", "Deutsch B1")
                .put("direction", "ltr").put("license", "CC BY 4.0").put("reviewer", "Anna Muster").put("nativeApproved", true)
                .put("modules", modules);
    }

    /** A .teachervoice zip: the signed manifest and one clip per text, plus any extra entries (name, bytes). */
    static byte[] voice(String code, String manifest, String[] texts, Object... extra) throws Exception {
        JSONArray clips = new JSONArray();
        List<Object> entries = new ArrayList<>();
        for (String text : texts) {
            byte[] audio = ("OggS " + text).getBytes(StandardCharsets.UTF_8);
            // A clip's id is the SHA-256 hex of the pack code, a newline and the text; the voice
            // test derives the same id to find the clip on disk, and the manifest also lists the
            // audio's own hash and byte length.
            String id = VoicePackManager.sha256Hex((code + "\n" + text).getBytes(StandardCharsets.UTF_8));
            clips.put(new JSONObject().put("id", id).put("sha256", VoicePackManager.sha256Hex(audio)).put("bytes", audio.length));
            entries.add(id + ".ogg"); entries.add(audio);
        }
        // With no manifest given, a signed one listing every clip is built; a non-null manifest is
        // written as given and unsigned, which the refusal test uses to supply broken JSON.
        if (manifest == null) manifest = TestKeys.envelope(new JSONObject().put("schema", 1).put("code", code).put("version", 1)
                .put("name", "Voix française").put("license", "CC BY 4.0").put("reviewer", "Marie Dupont").put("clips", clips));
        entries.add("manifest.json"); entries.add(manifest.getBytes(StandardCharsets.UTF_8));
        // Extras must come as name and byte array pairs, since the zip loop casts even positions
        // to String and odd ones to byte[].
        for (Object e : extra) entries.add(e);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries go into the zip in list order: the clips, then manifest.json, then any
            // extras.
            for (int i = 0; i < entries.size(); i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries.get(i)));
                zip.write((byte[]) entries.get(i + 1));
            }
        }
        return bytes.toByteArray();
    }

    // ---- driving the app ----

    static Uri content(String name, byte[] data) {
        // Registers the bytes with Robolectric's shadow content resolver so that opening this URI
        // yields them.
        Uri uri = Uri.parse("content://i4.samples/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    /** Picks this file in the document picker that the bridge call opened, checking its request code. */
    static void pick(MainActivity a, int request, Uri uri) {
        // Pending main-looper work runs first so that the picker activity the bridge call started
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The request code shows which import asked for the file: the tests pass 105 for language
        // packs, 110 for course levels and 106 for voice packs.
        assertEquals(request, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static String download(String name, String text) throws Exception {
        return download(name, text.getBytes(StandardCharsets.UTF_8));
    }

    static String download(String name, byte[] data) throws Exception {
        // The service must be running before its files folder is written; the returned URL names
        // the file just written there.
        StandInService.ensureStarted();
        Files.write(StandInService.files().resolve(name), data);
        return "https://downloads.example/" + name;
    }

    static Intent opened(String name, String type, byte[] data) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(content(name, data), type);
    }

    /** Waits for the status event that follows a finished job (busy false) and returns it. */
    static JSONObject settled(String event) throws Exception {
        // Clearing afterwards keeps this event from also satisfying the next settled call.
        JSONObject status = PageShadow.settled(event);
        PageShadow.scripts.clear();
        return status;
    }

    static WebResourceResponse route(MainActivity a, String path) {
        // Calls the WebView client's interception directly with a URL on the app-assets host, as
        // the page's own requests would reach it.
        return shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, StartTest.get("https://appassets.androidplatform.net" + path));
    }

    static JSONObject only(JSONObject status) throws Exception {
        // Requires an empty error string and exactly one installed item before returning that
        // item.
        assertEquals("", status.getString("error"));
        assertEquals(1, status.getJSONArray("installed").length());
        return status.getJSONArray("installed").getJSONObject(0);
    }

    // ---- jobs ----

    @Test
    public void languagePackPickedServedAndRemoved() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppBridge bridge = PageShadow.bridge(a);
        bridge.importLanguagePack();
        // The envelope arrives through a content URI, and the packs event that follows names the
        // installed code.
        pick(a, 105, content("fr.teacherpack", TestKeys.envelope(pack("fr", 3)).getBytes(StandardCharsets.UTF_8)));
        assertEquals("fr", only(settled("packs")).getString("code"));
        // The bridge's status call agrees with the pushed event and reports version 3.
        assertEquals(3, new JSONObject(bridge.languagePackStatus()).getJSONArray("installed").getJSONObject(0).getInt("version"));
        WebResourceResponse served = route(a, "/packs/fr.json");
        assertEquals(200, served.getStatusCode());
        // The served JSON carries the 32 words that pack() built.
        assertEquals(32, new JSONObject(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("words").length());

        bridge.removeLanguagePack("fr");
        assertEquals(0, settled("packs").getJSONArray("installed").length());
        // Once removed, the pack's route answers 403 rather than serving an old copy.
        assertEquals(403, route(a, "/packs/fr.json").getStatusCode());

        // The download path installs a second language and reports it the same way as the picker.
        bridge.downloadLanguagePack(download("i4-de.teacherpack", TestKeys.envelope(pack("de", 1))));
        assertEquals("de", only(settled("packs")).getString("code"));
    }

    @Test
    public void courseLevelDownloadedServedAndRemoved() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppBridge bridge = PageShadow.bridge(a);
        bridge.downloadCourseLevel(download("i4-de-b1.teacherlevel", TestKeys.envelope(level("de", "B1", 1))));
        JSONObject item = only(settled("course-levels"));
        assertEquals("B1", item.getString("level"));
        assertEquals(12, item.getInt("modules"));
        // Levels are served under /levels/<code>/<level>.json.
        WebResourceResponse served = route(a, "/levels/de/B1.json");
        assertEquals(200, served.getStatusCode());
        assertEquals("Deutsch B1", new JSONObject(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8)).getString("name"));

        bridge.removeCourseLevel("de", "B1");
        assertEquals(0, settled("course-levels").getJSONArray("installed").length());
        assertEquals(403, route(a, "/levels/de/B1.json").getStatusCode());
        // Removing a language's only level also deletes that language's folder under
        // courseLevels.root.
        assertTrue(!new File(a.courseLevels.root, "de").exists());
    }

    @Test
    public void voicePackOpenedWithTheAppSpeaksItsClipAndIsRemoved() throws Exception {
        byte[] zip = voice("fr", null, new String[]{"Bonjour", "Merci beaucoup"});
        // Building the activity with a view intent of the voice-pack MIME type imports the zip
        // without any bridge call.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                opened("fr.teachervoice", "application/vnd.yourbestteacher.native-voice", zip)).setup().get();
        JSONObject item = only(settled("voice-packs"));
        assertEquals(2, item.getInt("clips"));
        // Once the import is handled, the activity's intent has been replaced by a main intent.
        assertEquals(Intent.ACTION_MAIN, a.getIntent().getAction());

        // Same id formula as in voice(), locating the Bonjour clip in the pack's folder.
        String id = VoicePackManager.sha256Hex("fr\nBonjour".getBytes(StandardCharsets.UTF_8));
        File clip = new File(a.voicePacks.packsDir, "fr/" + id + ".ogg");
        // Registers the clip path with Robolectric's shadow player, giving an 800 ms duration and
        // no preparation delay, so the player can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(800, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is captured, so the count below shows that speak
        // created exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        WebAppBridge bridge = PageShadow.bridge(a);
        bridge.speak("Bonjour", "fr", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(clip.getAbsolutePath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        bridge.removeVoicePack("fr");
        assertEquals(0, settled("voice-packs").getJSONArray("installed").length());
        // Removal deletes the pack's folder together with its clip files.
        assertTrue(!clip.getParentFile().exists());

        bridge.downloadVoicePack(download("i4-pt.teachervoice", voice("pt", null, new String[]{"Olá"})));
        assertEquals("pt", only(settled("voice-packs")).getString("code"));
    }

    // ---- refusals ----

    @Test
    public void wrongSignatureDowngradeAndMalformedEnvelopeAreRefused() throws Exception {
        // The controller is kept so that a later intent can be delivered to the running activity.
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebAppBridge bridge = PageShadow.bridge(a);

        // A payload other than the signed one: the signature check fails.
        JSONObject forged = new JSONObject(TestKeys.envelope(pack("es", 1))).put("payload", pack("es", 2).toString());
        // Only the payload string is swapped for version 2, while the signature still covers
        // version 1.
        bridge.downloadLanguagePack(download("i4-es-forged.teacherpack", forged.toString()));
        JSONObject packs = settled("packs");
        assertEquals("verification", packs.getString("error"));
        assertEquals(0, packs.getJSONArray("installed").length());

        // Version 2 is installed from the picker; version 1, opened with the app later, is refused.
        bridge.importCourseLevel();
        pick(a, 110, content("it-b2-v2.teacherlevel", TestKeys.envelope(level("it", "B2", 2)).getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, only(settled("course-levels")).getInt("version"));
        // Delivered through newIntent to the running activity, with a null MIME type.
        c.newIntent(opened("it-b2-v1.teacherlevel", null, TestKeys.envelope(level("it", "B2", 1)).getBytes(StandardCharsets.UTF_8)));
        JSONObject levels = settled("course-levels");
        assertEquals("verification", levels.getString("error"));
        assertEquals(2, levels.getJSONArray("installed").getJSONObject(0).getInt("version"));

        // A manifest that is no JSON at all fails as a read error; an unlisted clip fails verification.
        bridge.importVoicePack();
        // The manifest text stops after its first field, so JSON parsing fails.
        pick(a, 106, content("bad.teachervoice", voice("pt", "{\"schema\":1,", new String[]{"Olá"})));
        assertEquals("read", settled("voice-packs").getString("error"));
        bridge.importVoicePack();
        // The extra entry is a hash-named .ogg that the signed manifest does not list.
        pick(a, 106, content("extra.teachervoice", voice("pt", null, new String[]{"Olá"}, "0".repeat(64) + ".ogg", new byte[8])));
        JSONObject voices = settled("voice-packs");
        assertEquals("verification", voices.getString("error"));
        assertEquals(0, voices.getJSONArray("installed").length());
        // The refused pack leaves no files behind in packsDir.
        assertEquals(0, a.voicePacks.packsDir.list().length);
    }
}
