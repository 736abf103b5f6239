/*
 * Robolectric tests drive MainActivity's account features the way the page does, through the
 * WebAppBridge from PageShadow, against StandInService. Each test restarts the service state,
 * clears the recorded page scripts and builds a fresh activity, so no account, session or script
 * carries over between tests. Page calls queue work on the AccountManager executor; settle waits
 * on that executor and then idles the main looper so the results the jobs posted reach the page.
 * Outcomes are read back from accountStatus JSON, from PageShadow.last, or by parsing the
 * arguments of the last window hook script with lastCall.
 */
package app.teacher.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInService;

/** The account jobs as the page calls them, against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AccountsTest {
    /**
     * Every sign-up and every second-device login uses this one password, so a login made by
     * otherDevice matches the account signUp created.
     */
    static final String PASS = "correct-horse-1";
    ActivityController<MainActivity> run;
    MainActivity m;
    AccountManager a;
    WebAppBridge page;

    @Before public void start() throws Exception {
        // ensureStarted comes before reset so the service exists before its state is cleared;
        // clearing the scripts keeps lastCall from seeing hooks from an earlier test.
        StandInService.ensureStarted();
        StandInService.reset();
        PageShadow.scripts.clear();
        run = Robolectric.buildActivity(MainActivity.class).setup();
        m = run.get();
        a = m.accounts;
        page = PageShadow.bridge(m);
    }

    /** Waits for the queued account work, then runs what it posted to the UI thread. */
    void settle() throws Exception {
        // The 20-second bound makes a hung account job fail the test instead of blocking the run.
        a.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Idling the main looper runs whatever the finished job posted to the UI thread, so the
        // status read next reflects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parsed afresh on each call, so every assertion sees the state at that moment rather than a
     * cached copy.
     */
    JSONObject status() throws Exception { return new JSONObject(page.accountStatus()); }

    /**
     * The age band must be set before register; the second settle is needed because verify uses
     * the code the service issued for the register that the first settle completed.
     */
    String signUp(String email) throws Exception {
        page.accountAge("adult");
        page.accountEmail("register", email, PASS, "", "Ann");
        settle();
        page.accountEmail("verify", email, "", StandInService.emailCode(email), "");
        settle();
        return a.accountId();
    }

    /** A second session of the same account, as another device signs in; returns its token. */
    String otherDevice(String email) throws Exception {
        // Logs in directly through request with a null token, so the service creates another
        // session for the account, which the session tests later see as a second row.
        return a.request("POST", "/v1/auth/email/login", new JSONObject().put("email", email)
                .put("password", PASS).put("device", "Tablet"), null).getString("session");
    }

    /** The arguments of the last call of a window hook, or null. */
    static JSONArray lastCall(String hook) throws Exception {
        // Scripts are recorded as "window.H && window.H(args)"; the loop keeps overwriting found,
        // so the last matching call wins.
        String prefix = "window." + hook + " && window." + hook + "(", found = null;
        for (String s : PageShadow.scripts) if (s.startsWith(prefix)) found = s;
        // Cutting the prefix and the closing parenthesis, then adding brackets, turns the argument
        // list into a JSON array: "window.H && window.H(1,\"a\")" becomes [1,"a"].
        return found == null ? null : new JSONArray("[" + found.substring(prefix.length(), found.length() - 1) + "]");
    }

    /**
     * The third argument of the sync hook is itself a JSON string, so it is parsed a second time.
     */
    static JSONObject syncResult() throws Exception { return new JSONObject(lastCall("TeacherAccountSyncResult").getString(2)); }

    JSONArray devices() throws Exception { return status().getJSONObject("devices").getJSONArray("sessions"); }

    /**
     * Covers the full email life cycle; the final login returning the same id shows that a
     * password reset keeps the account rather than creating a new one.
     */
    @Test public void emailRegisterVerifyLoginAndReset() throws Exception {
        assertEquals("guest", status().getString("phase"));
        page.accountAge("adult");
        page.accountEmail("register", "ann@example.org", PASS, "", "Ann");
        settle();
        assertEquals("verify_sent", new JSONObject(PageShadow.last("account")).getString("phase"));
        page.accountEmail("verify", "ann@example.org", "", StandInService.emailCode("ann@example.org"), "");
        settle();
        String id = a.accountId();
        JSONObject s = status();
        assertTrue(s.getBoolean("signedIn"));
        assertEquals("Ann", s.getJSONObject("profile").getString("name"));
        assertEquals(id, m.activeAccount);
        page.accountLogout();
        page.accountEmail("login", "ann@example.org", "wrong-password", "", "");
        settle();
        // After logout, a wrong password surfaces as the error field of status, not as an
        // exception.
        assertEquals("invalid_credentials", status().getString("error"));
        page.accountEmail("reset/start", "ann@example.org", "", "", "");
        settle();
        assertEquals("reset_sent", status().getString("phase"));
        // emailCode is read again here, so it must return the code of the latest mail, the reset
        // one.
        page.accountEmail("reset/finish", "ann@example.org", "new-password-2", StandInService.emailCode("ann@example.org"), "");
        settle();
        assertEquals("reset_done", status().getString("phase"));
        page.accountEmail("login", "ann@example.org", "new-password-2", "", "");
        settle();
        assertEquals(id, a.accountId());
    }

    @Test public void googleSignInWaitsForTheBrowserAndCanBeCancelled() throws Exception {
        page.accountAge("adult");
        page.accountSignIn();
        settle();
        // Only the host of the opened browser URL is checked, not the rest of the link.
        assertEquals("accounts.google.com", shadowOf(m).getNextStartedActivity().getData().getHost());
        assertEquals("waiting", status().getString("phase"));
        page.accountCancel();
        // Cancelling clears the waiting flag at once, without a settle.
        assertFalse(status().getBoolean("waiting"));
        page.accountSignIn();
        settle();
        String url = shadowOf(m).getNextStartedActivity().getDataString();
        page.accountContinue();
        settle();
        assertTrue(status().getBoolean("waiting"));
        // The sign-in completes on the service side first; the pause and resume cycle is what
        // makes the activity collect the result.
        StandInService.completeGoogle(url, "Grace");
        run.pause().resume();
        settle();
        assertEquals("Grace", status().getJSONObject("profile").getString("name"));
        assertEquals(a.accountId(), m.activeAccount);
    }

    @Test public void parentNoticeGivesTheCodeThatAdmitsAChild() throws Exception {
        page.accountAge("under13");
        // An under13 band has no access until a parent code is accepted.
        assertFalse(status().getBoolean("hasAccess"));
        page.accountParentNotice();
        shadowOf(Looper.getMainLooper()).idle();
        String notice = shadowOf(m).getNextStartedActivity().getDataString();
        assertEquals("https://accounts.example/v1/parental-consent/notice?ageBand=under13", notice);
        // The notice page is fetched as a parent would see it, with ads=false appended, and must
        // contain a 43-character code made of letters, digits, underscore and dash.
        Matcher code = Pattern.compile("<code>([A-Za-z0-9_-]{43})</code>").matcher(StandInService.call("GET", notice + "&ads=false", null));
        assertTrue(code.find());
        page.accountParentCode(code.group(1));
        settle();
        assertTrue(status().getJSONObject("admission").getBoolean("approved"));
        assertTrue(status().getBoolean("hasAccess"));
        page.accountEmail("register", "kid@example.org", PASS, "", "Kid");
        settle();
        page.accountEmail("verify", "kid@example.org", "", StandInService.emailCode("kid@example.org"), "");
        settle();
        assertTrue(status().getBoolean("signedIn"));
        // A child account admitted this way is not eligible for ads.
        assertFalse(a.adsEligible());
    }

    @Test public void logoutEndsTheSessionOnTheService() throws Exception {
        signUp("bob@example.org");
        String token;
        // The token is read under the lock on the manager because its state is accessed from the
        // executor as well.
        synchronized (a) { token = a.state.getString("session"); }
        page.accountLogout();
        settle();
        assertEquals("", m.activeAccount);
        // The old token must now be refused by the service with code "denied", proving logout
        // ended the session remotely and not just locally.
        try { a.request("GET", "/v1/account", null, token); fail(); } catch (AuthException e) { assertEquals("denied", e.code); }
    }

    @Test public void deleteRemovesTheAccount() throws Exception {
        signUp("del@example.org");
        page.accountDelete();
        settle();
        assertEquals("deleted", status().getString("phase"));
        assertEquals("", m.activeAccount);
        // Logging in again after delete fails with invalid_credentials, so the account is gone on
        // the service.
        page.accountEmail("login", "del@example.org", PASS, "", "");
        settle();
        assertEquals("invalid_credentials", status().getString("error"));
    }

    @Test public void sessionsAreListedAndRevoked() throws Exception {
        String id = signUp("cy@example.org");
        otherDevice("cy@example.org");
        page.accountSessions(id, "status", null);
        settle();
        JSONArray rows = devices();
        assertEquals(2, rows.length());
        // Revokes whichever of the two rows is not this device's; revoking the current one is
        // refused, as sessionListChecks shows.
        page.accountSessions(id, "revoke", rows.getJSONObject(rows.getJSONObject(0).getBoolean("current") ? 1 : 0).getString("id"));
        settle();
        assertEquals("sessions_revoked", status().getString("phase"));
        assertEquals(1, devices().length());
        otherDevice("cy@example.org");
        otherDevice("cy@example.org");
        page.accountSessions(id, "others", null);
        settle();
        // "others" removes both extra sessions at once, leaving only this device's.
        assertEquals(1, devices().length());
    }

    @Test public void sessionListChecks() throws Exception {
        String id = signUp("sl@example.org");
        page.accountSessions(id, "status", null);
        settle();
        page.accountSessions(id, "revoke", devices().getJSONObject(0).getString("id"));
        settle();
        // The only listed row is this device's own, so revoking it is refused.
        assertEquals("session_current", status().getString("error"));
        page.accountSessions(id, "revoke", "not-a-session");
        page.accountSessions("someone-else", "status", null);
        assertEquals("session_current", status().getString("error"));  // both refused without a call
        // A row created ten minutes ahead of this device's clock fails the whole list.
        StandInService.advanceClock(600_000L);
        otherDevice("sl@example.org");
        page.accountSessions(id, "status", null);
        settle();
        // The rejected list reports "server" but leaves the account signed in.
        assertEquals("server", status().getString("error"));
        assertTrue(status().getBoolean("signedIn"));
    }

    @Test public void aDeniedSessionSignsOut() throws Exception {
        String id = signUp("di@example.org");
        String other = otherDevice("di@example.org");
        // Another device ending all other sessions removes this device's session on the service.
        a.request("DELETE", "/v1/sessions/others", null, other);
        page.accountSessions(id, "status", null);
        settle();
        // A denied session turns into "expired" and signs this device out.
        assertEquals("expired", status().getString("error"));
        assertEquals("", m.activeAccount);
        page.accountEmail("login", "di@example.org", PASS, "", "");
        settle();
        assertEquals(id, m.activeAccount);
        a.request("DELETE", "/v1/sessions/others", null, other);
        // The second denial is noticed on resume without any page call, and the device falls back
        // to guest.
        run.pause().resume();
        settle();
        assertEquals("guest", status().getString("phase"));
        assertEquals("", m.activeAccount);
    }

    @Test public void resumeRefreshesTheProfile() throws Exception {
        signUp("eve@example.org");
        synchronized (a) {
            // Seals a copy of the state with a stale profile name, so the refresh on resume has
            // something to correct.
            a.seal(new JSONObject(a.state.toString()).put("profile", new JSONObject(a.state.getJSONObject("profile").toString()).put("name", "Old")));
        }
        run.pause().resume();
        settle();
        // The name comes back as "Ann", the service's value.
        assertEquals("Ann", status().getJSONObject("profile").getString("name"));
    }

    @Test public void eachAccountGetsItsOwnPreferencesAndFiles() throws Exception {
        // Progress saved before any account exists is held as legacy data.
        assertTrue(page.saveState("{\"version\":8,\"n\":1}"));
        assertTrue(page.saveLanguagePackProgress("{\"es\":{}}"));
        String first = signUp("fa@example.org");
        // The first account to sign in is offered the legacy data and loads it as its own; the
        // second account below is not.
        assertTrue(status().getBoolean("adoptLegacy"));
        assertEquals("{\"version\":8,\"n\":1}", page.loadAccountState(first));
        assertEquals("{\"es\":{}}", page.loadAccountPackProgress(first));
        assertTrue(page.saveAccountState(first, "{\"version\":8,\"n\":2}"));
        assertTrue(page.saveAccountPackProgress(first, "{\"fr\":{}}"));
        // Saving for an id that is not the active account is refused and stores nothing.
        assertFalse(page.saveAccountState("u-other", "{\"version\":8}"));
        assertEquals("", page.loadAccountState("u-other"));
        page.accountLogout();
        settle();
        String second = signUp("fb@example.org");
        assertNotEquals(first, second);
        assertFalse(status().getBoolean("adoptLegacy"));
        assertEquals("", page.loadAccountState(second));
        assertEquals("{}", page.loadAccountPackProgress(second));
        // Each account keeps its data in preferences named teacher-user-<id>, which still hold the
        // first account's last saves after it signs out.
        assertEquals("{\"version\":8,\"n\":2}", m.getSharedPreferences("teacher-user-" + first, 0).getString("state", ""));
        assertEquals("{\"fr\":{}}", m.getSharedPreferences("teacher-user-" + first, 0).getString("languagePackProgress", ""));
        assertTrue(new File(m.getFilesDir(), "account-users/" + second).isDirectory());
    }

    @Test public void accountProgressSavesLoadsAndDeletesTheCloudCopy() throws Exception {
        String id = signUp("pr@example.org");
        page.accountProgress(id, "status", null);
        settle();
        assertEquals("none", status().getJSONObject("cloud").getString("revision"));
        page.accountProgress(id, "save", "{\"version\":8}");
        settle();
        // After a save the cloud revision is 32 lowercase hex characters; "none" means no cloud
        // copy.
        assertTrue(status().getJSONObject("cloud").getString("revision").matches("[a-f0-9]{32}"));
        page.accountProgress(id, "load", null);
        settle();
        assertEquals("{\"version\":8}", lastCall("TeacherAccountRestore").getString(1));
        page.accountProgress(id, "delete", null);
        settle();
        assertEquals("none", status().getJSONObject("cloud").getString("revision"));
    }

    @Test public void accountSyncAnswersThePage() throws Exception {
        String id = signUp("sy@example.org");
        // A status request with id op-1 is refused at the call, while a save with id sync-1 and
        // base revision none is accepted.
        assertFalse(page.accountSync(id, "op-1", "status", null, null));
        assertTrue(page.accountSync(id, "sync-1", "save", "{\"version\":8}", "none"));
        settle();
        String revision = syncResult().getJSONObject("meta").getString("revision");
        page.accountSync(id, "sync-2", "load", null, null);
        settle();
        assertEquals("sync-2", lastCall("TeacherAccountSyncResult").getString(1));
        assertEquals("{\"version\":8}", syncResult().getString("backup"));
        // A load returns the saved backup and the same revision the save reported.
        assertEquals(revision, syncResult().getJSONObject("meta").getString("revision"));
    }

    @Test public void aiConversationRelaysTheServiceAnswer() throws Exception {
        String id = signUp("ai@example.org");
        // An id such as bad-id is refused at the call; "ai-" followed by 16 hex digits is
        // accepted.
        assertFalse(page.aiConversation(id, "bad-id", "reply", "{}"));
        assertTrue(page.aiConversation(id, "ai-0123456789abcdef", "reply", "{\"text\":\"hola\"}"));
        settle();
        JSONArray call = lastCall("TeacherAIConversationResult");
        assertEquals("ai-0123456789abcdef", call.getString(1));
        assertTrue(new JSONObject(call.getString(2)).getString("reply").contains("hola"));
    }

    @Test public void theMicrophoneIsGrantedOnlyWithAnActiveAccount() throws Exception {
        // A permission request for audio capture from the app's asset origin is answered through
        // grant or deny.
        WebChromeClient chrome = shadowOf(m.web).getWebChromeClient();
        String[] answer = new String[1];
        PermissionRequest ask = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "grant"; }
            @Override public void deny() { answer[0] = "deny"; }
        };
        chrome.onPermissionRequest(ask);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an active account the microphone request is denied at once.
        assertEquals("deny", answer[0]);
        signUp("mic@example.org");
        answer[0] = null;
        chrome.onPermissionRequest(ask);
        shadowOf(Looper.getMainLooper()).idle();
        // Without RECORD_AUDIO the request waits for the answer to the permission dialog.
        assertEquals(114, shadowOf(m).getLastRequestedPermission().requestCode);
        assertNull(answer[0]);
        shadowOf(m.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        m.onRequestPermissionsResult(114, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals("grant", answer[0]);
    }

    /** Holds the account executor until the returned latch is counted down. */
    CountDownLatch hold() {
        // Blocks the account executor with a waiting task, so jobs queued after it stay pending
        // until the test counts the latch down.
        CountDownLatch gate = new CountDownLatch(1);
        a.executor.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) { } });
        return gate;
    }

    @Test public void staleAnswersAreDropped() throws Exception {
        String id = signUp("st@example.org");
        page.accountLogout();
        CountDownLatch gate = hold();
        page.accountEmail("login", "st@example.org", PASS, "", "");
        // The cancel happens while the login is still queued, so its answer must be dropped when
        // it finally runs.
        page.accountCancel();
        gate.countDown();
        settle();
        assertEquals("", a.accountId());
        assertEquals("guest", status().getString("phase"));
        page.accountEmail("login", "st@example.org", PASS, "", "");
        settle();
        gate = hold();
        page.aiConversation(id, "ai-0123456789abcdef", "reply", "{}");
        // Logging out while the AI request is held means its reply is never relayed to the page.
        page.accountLogout();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        settle();
        assertNull(lastCall("TeacherAIConversationResult"));
    }

    /** Stores a cloud record on the service exactly as given. */
    static void storeRecord(String id, String revision, String sha, long bytes, long updatedAt, String backup) throws Exception {
        // Writes the record through the service's test endpoint, bypassing the app, so a load can
        // be fed a bad revision, digest, size or timestamp.
        StandInService.call("POST", StandInService.BASE + "/test/progress", new JSONObject().put("account", id).put("record", new JSONObject()
                .put("revision", revision).put("sha256", sha).put("bytes", bytes).put("updatedAt", updatedAt).put("backup", backup)).toString());
    }

    @Test public void cloudRevisionSizeAndDigestChecks() throws Exception {
        String id = signUp("cl@example.org");
        page.accountProgress(id, "save", "{\"version\":8}");
        settle();
        // A progress save without a known cloud revision is refused with cloud_unknown.
        assertEquals("cloud_unknown", status().getString("error"));
        page.accountSync(id, "sync-1", "save", "{\"version\":8}", "none");
        settle();
        String revision = syncResult().getJSONObject("meta").getString("revision");
        page.accountSync(id, "sync-2", "save", "{\"version\":8}", "none");
        settle();
        // Saving again against base revision "none" once a copy exists is a conflict.
        assertEquals("cloud_conflict", syncResult().getString("error"));
        // 8388608 x characters plus the JSON wrapping make a backup just over 8 MiB, which is
        // refused as too large.
        page.accountSync(id, "sync-3", "save", "{\"a\":\"" + "x".repeat(8388608) + "\"}", revision);
        settle();
        assertEquals("cloud_too_large", syncResult().getString("error"));
        // The backup {"version":8} is 13 UTF-8 bytes, which is why 13 is the matching size below.
        String backup = "{\"version\":8}", sha = AccountManager.sha256Hex(backup.getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        String[][] cases = {  // revision, sha256, bytes, updatedAt, the error on load
            {revision, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'), "13", "" + now, "cloud_invalid"},
            {revision, sha, "14", "" + now, "cloud_invalid"},
            {"XYZ", sha, "13", "" + now, "server"},
            {revision, sha, "8388609", "" + now, "server"},
            {revision, sha, "13", "" + (now + 600_000L), "server"},
            {"none", sha, "13", "" + now, "server"}};
        // Each case is checked through both the sync hook and the progress status; the size string
        // labels the assertion to show which case failed.
        for (String[] c : cases) {
            storeRecord(id, c[0], c[1], Long.parseLong(c[2]), Long.parseLong(c[3]), backup);
            page.accountSync(id, "sync-4", "load", null, null);
            settle();
            assertEquals(c[2], c[4], syncResult().getString("error"));
            page.accountProgress(id, "load", null);
            settle();
            assertEquals(c[2], c[4], status().getString("error"));
        }
    }

    @Test public void consentCodeChecks() throws Exception {
        page.accountAge("13to17");
        page.accountEmail("register", "teen@example.org", PASS, "", "Teen");
        settle();
        assertEquals("parent_consent_required", status().getString("error"));
        // Refused are a short code, a well-formed but unknown 43-character code, and a valid code
        // issued for the under13 band, which does not match 13to17.
        String[] refused = {"short", "A".repeat(43), StandInService.parentalConsentCode("under13", true)};
        for (String code : refused) {
            page.accountParentCode(code);
            settle();
            assertEquals(code, "parent_consent_required", status().getString("error"));
        }
        // Turning off the last service capability makes a valid code fail as
        // parent_service_unavailable, and admission stays unapproved.
        StandInService.capabilities(true, true, true, false);
        page.accountParentCode(StandInService.parentalConsentCode("13to17", true));
        settle();
        assertEquals("parent_service_unavailable", status().getString("error"));
        assertFalse(status().getJSONObject("admission").getBoolean("approved"));
    }
}
