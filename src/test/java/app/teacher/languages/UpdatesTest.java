/*
 * Robolectric tests that drive MainActivity's UpdateManager through the WebAppBridge calls the
 * page makes, against manifests and APK files written into StandInService's file root. launch()
 * starts the service and the activity for each test and gives the installed package a fixed
 * signer. archive() gives each cache download path the same signer and a chosen versionCode, so
 * the downloaded bytes check as that package. Each step calls the bridge, then settle() waits for
 * the update worker, drains the main looper and reads the last "updates" state PageShadow
 * recorded.
 */
package app.teacher.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInService;

/** The update jobs: configure, check, download, verify, cancel, install, and the phase on return. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdatesTest {
    /**
     * The package name written into every manifest. It is also used to look up the installed
     * PackageInfo and appears in the expected settings URI "package:app.teacher.languages".
     */
    static final String PKG = "app.teacher.languages";
    ActivityController<MainActivity> controller;
    MainActivity a;
    UpdateManager u;
    WebAppBridge b;
    ShadowPackageManager pm;
    /**
     * One SigningInfo object is shared by the installed package (launch) and every registered
     * archive (archive), so their signers always match.
     */
    SigningInfo signers = new SigningInfo();

    @Before
    public void launch() throws Exception {
        // PageShadow.scripts is static, so it is cleared before each launch.
        PageShadow.scripts.clear();
        // Only the first call in the JVM binds the server; later calls return at once.
        StandInService.ensureStarted();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        u = a.updates;
        b = PageShadow.bridge(a);
        // Startup checked the built-in manifest, which the stand-in host does not serve here.
        assertEquals("network", settle().getString("error"));
        pm = shadowOf(a.getPackageManager());
        shadowOf(signers).setSignatures(new Signature[] {new Signature("3082")});
        pm.getInternalMutablePackageInfo(PKG).signingInfo = signers;
    }

    /** Waits for the update worker, then returns the last state the page received. */
    JSONObject settle() throws Exception {
        // The no-op can finish only once the worker reaches it. The 20-second bound turns a hung
        // job into a TimeoutException instead of a blocked test. Idling the main looper then runs
        // anything the worker posted to the UI thread before last() is read.
        u.worker.submit(() -> {}).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(PageShadow.last("updates"));
    }

    /** Serves a manifest and its APK from the stand-in download host; returns the manifest URL. */
    static String serve(String name, int versionCode, byte[] apk, String sha256) throws Exception {
        // serveFile maps URL paths straight onto this root for any host not starting with
        // "accounts.", so this folder answers at the URL returned below.
        Path dir = StandInService.files().resolve("updates-i7/" + name);
        Files.createDirectories(dir);
        Files.write(dir.resolve("app.apk"), apk);
        // The digest is passed separately from the bytes, so a test can announce one that does not
        // match. aWrongDigest… passes the hash of 4096 zero bytes.
        JSONObject manifest = new JSONObject().put("schema", 1).put("packageName", PKG).put("versionCode", versionCode)
                .put("versionName", "1." + versionCode).put("minSdk", 26)
                .put("apk", new JSONObject().put("file", "app.apk").put("sha256", sha256).put("bytes", apk.length));
        Files.write(dir.resolve("manifest.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
        return "https://updates.example/updates-i7/" + name + "/manifest.json";
    }

    static byte[] apk() {
        // new Random(7) is seeded, so every call returns the same 4096 bytes. That lets sha(apk())
        // in a separate call match the file that serve() wrote.
        byte[] bytes = new byte[4096];
        new Random(7).nextBytes(bytes);
        return bytes;
    }

    static String sha(byte[] bytes) throws Exception {
        // UpdateManager's own toHex is used so the expected digest string has exactly the form the
        // manager produces.
        return UpdateManager.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Robolectric does not parse APK bytes, so the package info of the downloaded and cached file
     * is registered as the archive info of both paths: same package and signer, this versionCode.
     */
    void archive(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signers;
        for (String name : new String[] {"teacher-update.part", "teacher-update.apk"}) {
            pm.setPackageArchiveInfo(new File(a.getCacheDir(), name).getAbsolutePath(), info);
        }
    }

    /** Serves version 2, checks it without auto-download, and downloads it to ready. */
    void ready(String name) throws Exception {
        // The archive info must say versionCode 2 so that the downloaded file agrees with the
        // manifest's offer of version 2.
        archive(2);
        b.configureUpdates(serve(name, 2, apk(), sha(apk())), true, false);
        b.checkUpdates();
        // With the last configure flag false, a check stops at "offered". The download starts only
        // on downloadUpdate().
        assertEquals("offered", settle().getString("phase"));
        b.downloadUpdate();
        JSONObject state = settle();
        assertEquals("ready", state.getString("phase"));
        assertEquals(100, state.getInt("percent"));
        assertTrue(state.getBoolean("ready"));
    }

    void resume() {
        // Pausing and resuming runs the activity's onResume path, which re-evaluates the phase.
        // The looper is idled but the worker is not awaited, so callers still call settle().
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configureRefusesABadUrlAndChecksFindCurrentThenAnOffer() throws Exception {
        // An http URL is refused at once: updateStatus() is read without settle(), and the
        // reported url is the https form of the input.
        b.configureUpdates("http://updates.example/updates/manifest.json", true, false);
        JSONObject state = new JSONObject(b.updateStatus());
        assertEquals("error", state.getString("phase"));
        assertEquals("url", state.getString("error"));
        assertEquals("https://updates.example/updates/manifest.json", state.getString("url"));

        String url = serve("check", 1, apk(), sha(apk()));
        b.configureUpdates(url, true, false);
        assertEquals("saved", settle().getString("phase"));
        // A new source resets lastCheck, so the automatic check is due at once.
        b.autoCheckUpdates();
        assertEquals("current", settle().getString("phase"));
        serve("check", 2, apk(), sha(apk()));
        // The second automatic check still says "current" although version 2 is now served, while
        // the manual checkUpdates below finds it. An automatic check right after another one does
        // not look again.
        b.autoCheckUpdates();
        assertEquals("current", settle().getString("phase"));
        b.checkUpdates();
        state = settle();
        assertEquals("offered", state.getString("phase"));
        assertEquals(2, state.getJSONObject("offer").getInt("versionCode"));
        assertFalse(state.getBoolean("ready"));
    }

    @Test
    public void downloadIsVerifiedToReadyAndInstallAsksPermissionThenUsesTheInstaller() throws Exception {
        ready("install");
        // With install permission withheld, installUpdate ends in "permission" and opens the
        // unknown-sources settings screen for this package.
        pm.setCanRequestPackageInstalls(false);
        b.installUpdate();
        assertEquals("permission", settle().getString("phase"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        pm.setCanRequestPackageInstalls(true);
        b.installUpdate();
        // Only the worker is awaited, not the main looper, so the installer's outcome has not been
        // delivered yet and installing is still true.
        u.worker.submit(() -> {}).get(20, TimeUnit.SECONDS);
        assertEquals("installer", u.phase);
        // The installer owns the file until its outcome arrives: no download or install starts.
        assertTrue(u.installing);
        b.downloadUpdate();
        // busy staying false shows the download request was dropped while the installer holds the
        // file.
        assertFalse(u.busy.get());
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Idling the looper delivers the session outcome, which clears installing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(u.installing);
    }

    @Test
    public void onResumeSettlesThePhaseAfterThePermissionScreenOrTheInstaller() throws Exception {
        ready("resume");
        pm.setCanRequestPackageInstalls(false);
        b.installUpdate();
        assertEquals("permission", settle().getString("phase"));
        // The event count before resume proves that resume pushes a fresh state even when the
        // phase stays "permission".
        int pushed = PageShadow.events("updates").size();
        resume();
        assertEquals("permission", settle().getString("phase"));
        assertTrue(PageShadow.events("updates").size() > pushed);
        pm.setCanRequestPackageInstalls(true);
        resume();
        // Once installs are allowed, coming back from settings returns to "ready" rather than
        // starting the installer by itself.
        assertEquals("ready", settle().getString("phase"));

        b.installUpdate();
        assertEquals("installer", settle().getString("phase"));
        resume();
        // Returning while the phase is "installer" gives "install_returned".
        assertEquals("install_returned", settle().getString("phase"));

        pm.setCanRequestPackageInstalls(false);
        b.installUpdate();
        assertEquals("permission", settle().getString("phase"));
        // With the verified file deleted during the settings visit, the return yields "available"
        // instead of "ready".
        assertTrue(new File(a.getCacheDir(), "teacher-update.apk").delete());
        resume();
        assertEquals("available", settle().getString("phase"));

        ready("resume");
        b.installUpdate();
        assertEquals("permission", settle().getString("phase"));
        // Raising the installed versionCode to 2 makes the offered version the one already
        // installed, so the return reports "current".
        pm.getInternalMutablePackageInfo(PKG).setLongVersionCode(2);
        resume();
        assertEquals("current", settle().getString("phase"));
    }

    @Test
    public void aWrongDigestFailsVerificationAndCancelStopsTheDownload() throws Exception {
        archive(2);
        // The manifest announces the digest of 4096 zero bytes while the served file holds apk()'s
        // random bytes. Verification fails, and no .apk is left in the cache.
        b.configureUpdates(serve("digest", 2, apk(), sha(new byte[4096])), true, false);
        b.checkUpdates();
        assertEquals("offered", settle().getString("phase"));
        b.downloadUpdate();
        JSONObject state = settle();
        assertEquals("failed", state.getString("phase"));
        assertEquals("verification", state.getString("error"));
        assertFalse(state.getBoolean("ready"));
        assertFalse(new File(a.getCacheDir(), "teacher-update.apk").exists());

        // A file large enough to be still running when the cancel lands, once bytes have arrived.
        byte[] large = new byte[32 << 20];
        // 32 << 20 is 33,554,432 bytes. Its manifest carries the real digest, so only the cancel
        // keeps it from reaching ready.
        b.configureUpdates(serve("cancel", 2, large, sha(large)), true, false);
        b.checkUpdates();
        assertEquals("offered", settle().getString("phase"));
        File partial = new File(a.getCacheDir(), "teacher-update.part");
        b.downloadUpdate();
        // Polls up to 15,000 times with sleeps of at least 1 ms, so at least about 15 s, until the
        // .part file has bytes. If none arrive, the loop ends and the cancel is sent anyway.
        for (int i = 0; i < 15_000 && partial.length() == 0; i++) Thread.sleep(1);
        b.cancelUpdate();
        state = settle();
        // A cancel ends in "idle" with error "cancelled" and percent below 100, and both the
        // partial and the final file are removed.
        assertEquals("idle", state.getString("phase"));
        assertEquals("cancelled", state.getString("error"));
        assertTrue(state.getInt("percent") < 100);
        assertFalse(partial.exists());
        assertFalse(new File(a.getCacheDir(), "teacher-update.apk").exists());
    }
}
