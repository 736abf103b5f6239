/*
 * Tests the monetization status and actions that the page reaches through WebAppBridge, together
 * with account sign-in through StandInService. start resets the service and builds a fresh
 * activity; signIn sets the capabilities, including the parental lock, and waits until the new
 * account is the active one, while signOut waits for the reverse. Status is read both from
 * monetizationStatus and from the last monetization event pushed to the page. The audience band
 * chosen in a dialog is stored per account, so tests switch accounts and check which band comes
 * back.
 */
package app.teacher.languages;

import static app.teacher.languages.PageShadow.idle;
import static app.teacher.languages.PageShadow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MonetizationTest {
    /**
     * Exact signed-out status, compared as a string, so key order and formatting in the status
     * JSON must stay as written here.
     */
    static final String GUEST = "{\"configured\":false,\"adsConfigured\":false,\"adsPhase\":\"off\",\"adsFormat\":\"none\","
            + "\"audience\":\"unset\",\"audienceEditable\":true,\"billingConfigured\":false,\"billingReady\":false,"
            + "\"referencePrice\":\"$4.99\",\"price\":\"\",\"adFree\":false,\"adFreeUntil\":0,\"privacyRequired\":false,\"phase\":\"setup\"}";
    ActivityController<MainActivity> controller;
    MainActivity a;
    WebAppBridge b;

    @Before
    public void start() throws Exception {
        StandInService.ensureStarted();
        // The service is reset so that accounts and capabilities from earlier tests do not carry
        // over.
        StandInService.reset();
        PageShadow.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        b = PageShadow.bridge(a);
    }

    JSONObject status() throws Exception { return new JSONObject(b.monetizationStatus()); }

    /** Google sign-in through the stand-in service; the capabilities it reads set the parental lock. */
    void signIn(String who, boolean locked) throws Exception {
        StandInService.capabilities(true, true, locked, true);
        // Waits out any account refresh before the age and sign-in calls.
        until(() -> !a.accounts.refreshing.get());
        b.accountAge("adult");
        b.accountSignIn();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The sign-in started an activity; its data string is handed to the service to finish the
        // flow as the given user.
        StandInService.completeGoogle(shadowOf(a).getNextStartedActivity().getDataString(), who);
        b.accountContinue();
        // Sign-in counts as done only when the accounts' id is non-empty and is also the
        // activity's active account.
        until(() -> !a.accounts.accountId().isEmpty() && a.accounts.accountId().equals(a.activeAccount));
    }

    void signOut() throws Exception {
        b.accountLogout();
        until(() -> a.activeAccount.isEmpty() && !a.accounts.refreshing.get());
    }

    AlertDialog openAudience() {
        b.monetizationAction("audience");
        // The dialog shows only after pending main-looper work has run.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void statusAsThePageReadsItSignedOutAndSignedIn() throws Exception {
        // The parental lock holds until the service's capabilities are read.
        String guest = GUEST.replace("\"audienceEditable\":true", "\"audienceEditable\":false");
        // Before capabilities are read, the status differs from GUEST only in audienceEditable
        // being false.
        assertEquals(guest, b.monetizationStatus());
        assertEquals(guest, PageShadow.last("monetization"));
        PageShadow.scripts.clear();
        controller.pause();
        idle();
        assertEquals(guest, PageShadow.last("monetization"));

        controller.resume();
        // Under the parental lock the band is the account's own and cannot be edited.
        signIn("ann", true);
        JSONObject s = status();
        assertEquals("adult", s.getString("audience"));
        // The adult band maps to the interstitial ad format.
        assertEquals("interstitial", s.getString("adsFormat"));
        assertFalse(s.getBoolean("audienceEditable"));
        assertFalse(s.getBoolean("adFree"));
        assertFalse(s.getBoolean("billingReady"));
        assertEquals("setup", s.getString("phase"));
        assertEquals(s.toString(), PageShadow.last("monetization"));
        b.monetizationAction("audience");
        idle();
        // With the lock on, the audience action opens no dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void audienceDialogStoresTheChosenBandForThatAccount() throws Exception {
        signIn("bea", false);
        String uid = a.accounts.accountId();
        AlertDialog dialog = openAudience();
        // audienceEditable reads false while the dialog is open and true again once it closes.
        assertFalse(status().getBoolean("audienceEditable"));
        // Item 2 is the adult band, stored under band in preferences named for the account id;
        // item 0, used later, is under13 and gives the banner format.
        shadowOf(dialog).clickOnItem(2);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("adult", a.getSharedPreferences("teacher-ad-audience-" + uid, Context.MODE_PRIVATE).getString("band", null));
        JSONObject s = new JSONObject(PageShadow.last("monetization"));
        assertEquals("adult", s.getString("audience"));
        assertEquals("interstitial", s.getString("adsFormat"));
        assertTrue(s.getBoolean("audienceEditable"));

        // The destroy hook closes a dialog still open.
        dialog = openAudience();
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void manageOpensTheSubscriptionPage() throws Exception {
        b.monetizationAction("manage");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=teacher_adfree&package=app.teacher.languages", page.getDataString());
        assertEquals("setup", status().getString("phase"));

        // With no app to open it, the page is told billing is unavailable.
        shadowOf(a.getApplication()).checkActivities(true);
        b.monetizationAction("manage");
        idle();
        assertEquals("unavailable", new JSONObject(PageShadow.last("monetization")).getString("phase"));
    }

    @Test
    public void accountChangeResetsTheScope() throws Exception {
        signIn("cy", false);
        shadowOf(openAudience()).clickOnItem(0);
        idle();
        assertEquals("banner", status().getString("adsFormat"));

        signOut();
        // Signed out after capabilities were read, the status is exactly GUEST, with
        // audienceEditable true.
        assertEquals(GUEST, b.monetizationStatus());
        signIn("dee", false);
        // A different account starts with no band.
        assertEquals("unset", status().getString("audience"));
        AlertDialog dialog = openAudience();
        signOut();
        // Signing out closes an audience dialog that is still open.
        assertFalse(dialog.isShowing());
        assertTrue(status().getBoolean("audienceEditable"));

        signIn("cy", false);
        // The first account gets back the under13 band it chose, since bands are stored per
        // account id.
        assertEquals("under13", status().getString("audience"));
    }

    @Test
    public void buyAndRestoreLeaveTheStateUnpaid() throws Exception {
        signIn("eve", true);
        String before = b.monetizationStatus();
        // None of these actions changes the status, grants ad-free or starts an activity, and the
        // unknown id is ignored.
        for (String id : new String[]{"buy", "restore", "privacy", "completed", "unknown"}) b.monetizationAction(id);
        idle();
        assertEquals(before, b.monetizationStatus());
        assertFalse(a.accounts.hasAdFree());
        assertNull(shadowOf(a).getNextStartedActivity());
        // "completed" counts one content boundary for the adult band; ads stay off, so the banner host stays hidden.
        PlayMonetization m = (PlayMonetization) a.monetization;
        assertEquals(1, m.placement.count);
        assertEquals(View.GONE, m.bannerHost.getVisibility());
    }
}
