/*
 * Tests MainActivity's translation-model downloads through the bridge, with parts published on the
 * StandInService download host by serve and installed parts read back through the WebView client's
 * interception under /models/. setUp publishes two enru parts and a gzip-compressed ruen part,
 * then builds the activity and drops the startup scripts. Each job is awaited with finished, which
 * returns the last models event after the task is no longer busy. Results are then checked on disk
 * under a.models.modelsDir and through the route, which answers 403 for anything not installed.
 */
package app.teacher.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInService;

/** Translation models: download, resume, verification, cancel, space, removal and the part route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ModelsTest {
    /**
     * Base64 of the gzip file that setUp publishes as ruen/model.gz.
     */
    static final String RUEN_GZ = "H4sIAAAAAAACA+3GsQkAIAwAsN0rPM5uaqHQ//3BOZlSHXeeXLFHqaqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqq6n8fNTwwUvBVAAA=";
    MainActivity a;
    WebAppBridge bridge;

    static byte[] repeat(String line, int times) {
        return line.repeat(times).getBytes(StandardCharsets.UTF_8);
    }

    // Writes one part where the stand-in download host serves it.
    static void serve(String path, byte[] bytes) throws Exception {
        // Parts live under models/<id>/<name> in the service's files folder, with parent folders
        // created first.
        Path file = StandInService.files().resolve("models/" + path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    @Before
    public void setUp() throws Exception {
        StandInService.ensureStarted();
        // Each line is 11 bytes, so the enru model part is 11,000 bytes and its vocab part 5,500.
        serve("enru/model", repeat("enru model\n", 1000));
        serve("enru/vocab", repeat("enru vocab\n", 500));
        serve("ruen/model.gz", Base64.getDecoder().decode(RUEN_GZ));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = PageShadow.bridge(a);
        // Startup work is drained and its scripts dropped, so later events come only from the
        // test's own calls.
        shadowOf(Looper.getMainLooper()).idle();
        PageShadow.scripts.clear();
    }

    // The last models event once the task has let go of busy.
    JSONObject finished() throws Exception {
        // Unlike LanguagePacksTest.settled, this keeps the scripts, so tests clear them by hand
        // between jobs.
        return PageShadow.settled("models");
    }

    WebResourceResponse route(String path) {
        WebView web = a.web;
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                StartTest.get("https://appassets.androidplatform.net" + path));
    }

    @Test
    public void downloadedModelIsServedUntilRemoved() throws Exception {
        assertEquals(403, route("/models/ruen/model").getStatusCode());
        bridge.downloadModel("ruen");
        JSONObject status = finished();
        assertEquals("ready", status.getString("phase"));
        assertEquals(100, status.getInt("percent"));
        assertEquals("[\"ruen\"]", new JSONObject(bridge.modelStatus()).getJSONArray("installed").toString());

        WebResourceResponse part = route("/models/ruen/model");
        assertEquals(200, part.getStatusCode());
        byte[] body = part.getData().readAllBytes();
        // The host holds only model.gz, yet the route's body is checked against 2,000 plain lines,
        // so the part is stored expanded.
        assertEquals(new String(repeat("ruen model\n", 2000), StandardCharsets.UTF_8), new String(body, StandardCharsets.UTF_8));
        // Only catalog parts resolve: the marker and other names stay forbidden.
        assertEquals(403, route("/models/ruen/complete").getStatusCode());
        // The temporary .download file is gone once the part is in place.
        assertFalse(new File(a.models.modelsDir, "ruen/model.download").exists());

        PageShadow.scripts.clear();
        bridge.removeModel("ruen");
        status = finished();
        assertEquals("removed", status.getString("phase"));
        assertEquals("", status.getString("error"));
        assertEquals(0, status.getJSONArray("installed").length());
        assertFalse(new File(a.models.modelsDir, "ruen").exists());
        assertEquals(403, route("/models/ruen/model").getStatusCode());
    }

    @Test
    public void partAlreadyOnDiskIsSkipped() throws Exception {
        // Writing the exact bytes the host would serve lets the job count this part as already
        // present.
        File dir = new File(a.models.modelsDir, "enru");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "model").toPath(), repeat("enru model\n", 1000));
        // The host no longer has this part, so fetching it would fail as network.
        Files.delete(StandInService.files().resolve("models/enru/model"));
        // Only vocab can still be fetched, so reaching ready shows that the model part was not
        // requested.
        bridge.downloadModel("enru");
        JSONObject status = finished();
        assertEquals("ready", status.getString("phase"));
        // The first push counts the part on disk: 11,000 of 16,500 transfer bytes.
        assertTrue(PageShadow.events("models").stream().anyMatch(e -> e.contains("\"percent\":66")));
        assertEquals(200, route("/models/enru/vocab").getStatusCode());
    }

    @Test
    public void wrongHashFailsVerification() throws Exception {
        // Same 5,500 bytes with one letter changed per line, so the size still matches and only
        // the hash can reject the part.
        serve("enru/vocab", repeat("enru vocaX\n", 500));
        bridge.downloadModel("enru");
        JSONObject status = finished();
        assertEquals("error", status.getString("phase"));
        assertEquals("verification", status.getString("error"));
        // Neither the finished nor the partial vocab file is kept.
        assertFalse(new File(a.models.modelsDir, "enru/vocab").exists());
        assertFalse(new File(a.models.modelsDir, "enru/vocab.part").exists());
        // The model part that downloaded correctly is not served either, because the model as a
        // whole is not installed.
        assertEquals(403, route("/models/enru/model").getStatusCode());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The test relies on the download job waiting behind this blocking task, so cancelModel is
        // already called when the job starts and it ends as cancelled.
        a.models.executor.execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        bridge.downloadModel("enru");
        bridge.cancelModel();
        hold.countDown();
        JSONObject status = finished();
        assertEquals("error", status.getString("phase"));
        assertEquals("cancelled", status.getString("error"));
        assertFalse(a.models.isInstalled("enru"));
    }

    @Test
    public void tooLittleRoomFailsWithSpace() throws Exception {
        // getUsableSpace() of the models folder is the code's measure of room; a folder that is
        // gone reports none.
        assertTrue(a.models.modelsDir.delete());
        bridge.downloadModel("enru");
        JSONObject status = finished();
        assertEquals("error", status.getString("phase"));
        assertEquals("space", status.getString("error"));
    }

    @Test
    public void unknownIdIsDropped() throws Exception {
        // An id unknown to the app, a path-traversal string and null are all dropped: no event is
        // pushed, busy stays false and the phase stays idle.
        bridge.downloadModel("abcd");
        bridge.downloadModel("../x");
        bridge.downloadModel(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PageShadow.events("models").isEmpty());
        assertFalse(a.models.busy.get());
        assertEquals("idle", new JSONObject(bridge.modelStatus()).getString("phase"));
    }
}
