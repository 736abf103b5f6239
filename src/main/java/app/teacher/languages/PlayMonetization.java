/*
 * Holds the ad, consent and purchase state for the signed-in account and reports it as a JSON
 * snapshot through status(). Lifecycle calls (resumed, paused, close, accountChanged) bump an
 * integer generation. Each asynchronous request captures that generation, plus adEpoch for ad
 * loads and consentGeneration for consent, so a result arriving after the account, session or ad
 * set changed is dropped by current() or consentCurrent(). Listener results come back through the
 * static bridges and post* methods onto a main-looper handler before they touch state. State
 * changes end with changed() so the listener can read status() again.
 */
package app.teacher.languages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.internal.ads.bg0;
import com.google.android.gms.internal.ads.em;
import com.google.android.gms.internal.ads.fr;
import com.google.android.gms.internal.ads.gn;
import com.google.android.gms.internal.ads.ks;
import com.google.android.gms.internal.ads.s3_2;
import com.google.android.gms.internal.ads.yr;
import com.google.android.gms.internal.consent_sdk.s5;
import com.google.android.gms.internal.consent_sdk.w6;
import com.google.android.gms.internal.play_billing.g0_2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONObject;

import y1.f2_2;
import y1.h2_2;

/**
 * activity, accounts and changed() are inherited from MonetizationBase. Methods here read accounts
 * for the account id, ad eligibility, ad-free status and the parental lock.
 */
public final class PlayMonetization extends MonetizationBase {
    /**
     * MAX_RECEIPTS caps the verification queue in enqueue. SCHEMA is the server response schema
     * that handleVerifyResult requires before it sets serverReady.
     */
    private static final int MAX_RECEIPTS = 32, SCHEMA = 1;
    /**
     * A banner attempt blocks the next one for 60 s. An interstitial needs 10 minutes since the
     * placement window opened and since the last show. A "billing_busy" answer is retried every
     * 1.5 s until 60 s after the receipt's start, which allows about 40 retries (60000 / 1500).
     */
    private static final long BANNER_RETRY_MS = 60000L, BOUNDARY_COOLDOWN_MS = 600000L, VERIFY_BUSY_TIMEOUT_MS = 60000L, VERIFY_BUSY_RETRY_MS = 1500L;
    /**
     * Every posted callback runs on the main thread. close() removes all pending posts, including
     * busy retries.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of purchase tokens waiting for server verification. The head is the token being
     * verified, and it is polled only when its final result arrives.
     */
    private final ArrayDeque<String> receipts = new ArrayDeque<>();
    private c1.a_2 billing;
    private c1.c_2 product;
    private AlertDialog audienceDialog;
    LinearLayout bannerHost;
    r1.h_2 banner;
    e2.a_2 ad;
    private p3.a_2 consent;
    /**
     * uid is the account this state belongs to. When it is empty, current() treats every session
     * as stale.
     */
    private String offerToken = "", uid = "";
    /**
     * Volatile because status() reads them. phase moves through "setup", "verifying", "ready",
     * "active" and "unavailable".
     */
    private volatile String price = "", phase = "setup";
    /**
     * audience is the normalized age band for the current account. adsPhase is a label for
     * status(), such as "waiting", "consent", "loading", "showing" or "parent_blocked".
     */
    volatile String audience = "unset", adsPhase = "waiting";
    private boolean closed, foreground, consentFlow, restoring, purchasing, verifying, hasPending, parentAdsAllowed, adsInitialized, initializingAds, connecting, consentAsked;
    private volatile boolean privacyRequired, billingReady, serverReady;
    boolean showingAd, loadingAd;
    /**
     * generation is bumped by close() and by any account-scope change. consentGeneration is also
     * bumped when the audience dialog opens, so consent results started before it no longer match.
     */
    private int generation = 0, purchaseGeneration = -1, consentGeneration = 0, bannerWidth = 0;
    /**
     * Incremented by invalidateAds. Ad listeners receive the epoch that was current when their
     * load began.
     */
    int adEpoch;
    /**
     * elapsedRealtime before which loadBanner will not start another attempt. invalidateAds resets
     * it to 0 so the next attempt can run at once.
     */
    private long nextBannerAttempt;
    /**
     * Counts boundaries and records the window start and the last show. It is guarded by its own
     * monitor, separately from the rest of the state.
     */
    final AdPlacement placement = new AdPlacement();
    /**
     * Opens the placement window at construction time, so the first interstitial must wait 10
     * minutes from here. It also pushes the current audience into the global ad request
     * configuration.
     */
    public PlayMonetization(Activity activity, AccountManager accounts, MainActivityCallback listener) {
        super(activity, accounts, listener);
        long now = SystemClock.elapsedRealtime();
        synchronized (placement) {
            placement.count = 0;
            placement.startMillis = placement.lastMillis = now;
            placement.ready = true;
        }
        applyAudience();
    }
    @Override public void resumed() {
        foreground = true;
        // sameAccount must be computed before accountChanged(), because that call overwrites uid.
        // For an unchanged account, accountChanged only runs setup when the ad scope changed, so
        // resume runs setup here.
        boolean sameAccount = uid.equals(accounts.accountId());
        accountChanged();
        if (sameAccount && !uid.isEmpty()) {
            setupBilling();
            setupConsent();
        }
    }
    @Override public void paused() {
        foreground = false;
        // Any loaded interstitial or banner is dropped while the activity is in the background.
        invalidateAds();
        changed();
    }
    @Override public void close() {
        closed = true;
        // The generation bump makes every callback already captured with the old generation fail
        // current(). closed blocks new work as well.
        ++generation;
        if (audienceDialog != null) {
            audienceDialog.dismiss();
            audienceDialog = null;
        }
        invalidateAds();
        receipts.clear();
        // Clears every pending posted task, so no verify retry or consent finish runs after close.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Several keys are fixed. adsFormat is derived from the band: banner bands give "banner",
     * "adult" gives "interstitial", anything else gives "none". Any JSON failure returns "{}".
     */
    @Override public String status() {
        try {
            JSONObject state = new JSONObject()
                    .put("configured", false)
                    .put("adsConfigured", false)
                    .put("adsPhase", accounts.hasAdFree() ? "ad_free" : "off")
                    .put("adsFormat", w4.AdAudience.isBannerBand(audience) ? "banner" : "adult".equals(w4.AdAudience.normalizeBand(audience)) ? "interstitial" : "none")
                    .put("audience", audience);
            boolean locked;
            // parentalConsentRequired is read under the accounts monitor, as it is everywhere else
            // in this class.
            synchronized (accounts) {
                locked = accounts.parentalConsentRequired;
            }
            return state
                    .put("audienceEditable", !locked && audienceDialog == null && !consentFlow && !showingAd && !purchasing)
                    .put("billingConfigured", false)
                    .put("billingReady", billingReady && serverReady && !accounts.accountId().isEmpty())
                    .put("referencePrice", "$4.99").put("price", price)
                    .put("adFree", accounts.hasAdFree()).put("adFreeUntil", accounts.adFreeUntil())
                    .put("privacyRequired", privacyRequired).put("phase", phase)
                    .toString();
        } catch (Exception e) { return "{}"; }
    }
    // No purchase flow is started; only the ad-free state is read.
    @Override public void buy() { if (!closed && foreground && !purchasing && !verifying && !hasPending) accounts.hasAdFree(); }
    // Nothing is queried when restoring.
    @Override public void restore() { if (closed || uid.isEmpty()) return; }
    @Override public void privacy() {
        // Runs only for a live session with a loaded consent object, in the foreground, with no
        // dialog or other consent flow open, and only when privacy options are required.
        if (!current(generation) || audienceDialog != null || consent == null || !foreground || consentFlow || !privacyRequired) return;
        // Ads are invalidated before the form opens so no ad is shown over it. consentFlow stays
        // set until finishConsent clears it.
        consentFlow = true; invalidateAds(); adsPhase = "consent"; changed();
        // The session and consent serials are captured in the listener so finishConsent can reject
        // a result that belongs to an older account or audience.
        final int consentSession = generation, consentGeneration = this.consentGeneration;
        ConsentFormListener listener = new ConsentFormListener(this, consentSession, consentGeneration, 1);
        com.google.android.gms.internal.consent_sdk.q forms = (com.google.android.gms.internal.consent_sdk.q) ((w6) com.google.android.gms.internal.consent_sdk.c_2.q(activity).e).d();
        com.google.android.gms.internal.consent_sdk.b0_2.a();
        com.google.android.gms.internal.consent_sdk.t2_2 info = (com.google.android.gms.internal.consent_sdk.t2_2) ((w6) com.google.android.gms.internal.consent_sdk.c_2.q(activity).h).d();
        // With no consent info object, the listener is notified through a task posted to the
        // consent SDK's handler, and the flow ends there.
        if (info == null) {
            com.google.android.gms.internal.consent_sdk.b0_2.a.post(new com.google.android.gms.internal.consent_sdk.o_2(listener, 0));
            return;
        }
        // When the info holds a value, a built form is taken from forms.d and shown on the
        // activity, and a follow-up task runs on the forms executor. If no form is built, the
        // listener is notified through a posted task instead.
        if (info.b.c.get() != null) {
            synchronized (info.c) {}
            com.google.android.gms.internal.consent_sdk.l_2 form = (com.google.android.gms.internal.consent_sdk.l_2) forms.d.get();
            if (form == null) {
                com.google.android.gms.internal.consent_sdk.b0_2.a.post(new com.google.android.gms.internal.consent_sdk.o_2(listener, 2));
                return;
            }
            form.a(activity, listener);
            forms.b.execute(new com.google.android.gms.internal.consent_sdk.i_2(1, forms));
            return;
        }
        synchronized (info.c) {}
        // Otherwise the listener is notified through a posted task, info.a() is invoked and a
        // warning is logged.
        com.google.android.gms.internal.consent_sdk.b0_2.a.post(new com.google.android.gms.internal.consent_sdk.o_2(listener, 1));
        synchronized (info.c) {}
        synchronized (info.c) {}
        info.a();
        Log.w("UserMessagingPlatform", "Retry request is not executed. consentInfoUpdateHasBeenCalled=false, retryRequestIsInProgress=false");
    }
    /**
     * Opens the subscription management page through ACTION_VIEW. If starting the activity throws,
     * phase becomes "unavailable" and the listener is told.
     */
    @Override public void manage() { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=teacher_adfree&package=app.teacher.languages"))); } catch (Exception e) { phase = "unavailable"; changed(); } }
    /**
     * The scope changes when the account id or ad eligibility changes. With the parental lock on,
     * a band that differs from the accounts' age band also counts. For example, the same uid with
     * eligibility going from true to false counts as a scope change.
     */
    @Override public void accountChanged() {
        String nextAccount = accounts.accountId();
        boolean nextAdsAllowed = accounts.adsEligible();
        boolean scopeChanged = parentAdsAllowed != nextAdsAllowed || !nextAccount.equals(uid);
        if (!scopeChanged) {
            boolean locked;
            synchronized (accounts) {
                locked = accounts.parentalConsentRequired;
            }
            scopeChanged = locked && !audience.equals(accounts.ageBand());
        }
        parentAdsAllowed = nextAdsAllowed;
        if (scopeChanged) {
            // Both serials are bumped so every in-flight billing, verify and consent result from
            // the old scope is dropped.
            ++generation; ++consentGeneration;
            if (audienceDialog != null) { audienceDialog.dismiss(); audienceDialog = null; }
            uid = nextAccount;
            boolean locked;
            synchronized (accounts) {
                locked = accounts.parentalConsentRequired;
            }
            // With the lock on, the band comes from accounts. Otherwise it is read from this
            // account's own preferences, and a missing key passes null to normalizeBand.
            audience = locked ? accounts.ageBand() : w4.AdAudience.normalizeBand(audiencePreferences().getString("band", null));
            // Every piece of per-account purchase, consent and ad state goes back to its initial
            // value.
            applyAudience(); invalidateAds(); offerToken = ""; price = ""; billingReady = serverReady = restoring = verifying = hasPending = false; receipts.clear(); consentAsked = privacyRequired = false; phase = "setup";
            // The placement window restarts, so a new account also waits the full cooldown before
            // an interstitial.
            synchronized (placement) { placement.count = 0; placement.startMillis = placement.lastMillis = SystemClock.elapsedRealtime(); placement.ready = true; }
        }
        // This runs even without a scope change, so buying ad-free or losing eligibility hides ads
        // at once.
        if (accounts.hasAdFree() || !accounts.adsEligible()) { invalidateAds(); consentAsked = false; adsPhase = "parent_blocked"; }
        changed();
        // Setup runs here only on a scope change. resumed() covers the case where the account
        // stays the same.
        if (scopeChanged && foreground && !uid.isEmpty()) { setupBilling(); setupConsent(); }
    }
    // Billing is not set up here.
    private void setupBilling() {}
    // Ads stay off: the eligibility checks still run, but the result is always false.
    final boolean adsAllowed() {
        if (accounts.adsEligible() && current(generation) && foreground && audienceDialog == null) {
            "unset".equals(w4.AdAudience.normalizeBand(audience));
        }
        return false;
    }
    /**
     * Copies the global request configuration into a builder, keeping the existing list of ids. It
     * replaces one field with 2 for non-adult bands or 1 for "adult" and sets the rating string
     * "G". The new configuration is swapped in under settings.h.
     */
    private void applyAudience() {
        r1.n_2 current = h2_2.d().j;
        s3_2 builder = new s3_2(6, false);
        builder.a = current.a;
        builder.a(current.b);
        List previousIds = current.c;
        // The builder's list is cleared and then refilled, so it holds exactly the previous ids
        // and no defaults.
        ArrayList ids = (ArrayList) builder.c;
        ids.clear();
        if (previousIds != null) {
            ids.addAll(previousIds);
        }
        builder.b = current.d;
        builder.a = !"adult".equals(w4.AdAudience.normalizeBand(audience)) ? 2 : 1;
        builder.a("G");
        r1.n_2 updated = new r1.n_2(builder.a, (String) builder.d, (ArrayList) builder.c, builder.b);
        h2_2 settings = h2_2.d();
        synchronized (settings.h) {
            settings.j = updated;
        }
    }
    /**
     * Each account gets its own preferences file, so a saved band never carries over to another
     * uid.
     */
    private SharedPreferences audiencePreferences() { return activity.getSharedPreferences("teacher-ad-audience-" + uid, Context.MODE_PRIVATE); }
    /**
     * Example: a callback captured generation 4, then accountChanged bumped it to 5, so current(4)
     * is false and the result is ignored.
     */
    final boolean current(int generation) { return !closed && generation == this.generation && !uid.isEmpty() && uid.equals(accounts.accountId()); }
    // Only checks that the session is current; no consent request is made.
    private void setupConsent() {
        current(generation);
    }
    /**
     * consentCurrent also requires the consent serial to match, so consent results started before
     * the audience dialog opened are rejected.
     */
    private boolean consentCurrent(int session, int serial) { return current(session) && serial == consentGeneration; }
    private void refreshPrivacy() {
        p3.a_2 consent = this.consent;
        if (consent != null) {
            synchronized (((com.google.android.gms.internal.consent_sdk.t2_2) consent).c) {}
        }
        // This runs after reading under the consent info monitor, and privacyRequired ends up
        // false in both paths.
        privacyRequired = false;
    }
    private void finishConsent(int session, int serial, p3.b_2 error) {
        // consentFlow is cleared before the stale check, so privacy() can start again even after a
        // discarded result. consentAsked is true only when the flow finished without an error.
        consentFlow = false; if (closed) return; if (!consentCurrent(session, serial)) { setupConsent(); return; } consentAsked = error == null;
        String nextPhase;
        if (error != null) {
            nextPhase = "consent_error";
        } else {
            com.google.android.gms.internal.consent_sdk.t2_2 info = (com.google.android.gms.internal.consent_sdk.t2_2) consent;
            // The "is_pub_misconfigured" preference chooses the phase: a false or missing flag
            // gives "blocked", and true gives "waiting".
            if (!info.a.b.getBoolean("is_pub_misconfigured", false)) {
                synchronized (info.c) {
                    nextPhase = "blocked";
                }
            } else {
                nextPhase = "waiting";
            }
        }
        adsPhase = nextPhase;
        // After consent, the privacy state is refreshed and ad startup is attempted. initializeAds
        // returns at once unless adsAllowed() passes.
        refreshPrivacy(); initializeAds(); changed();
    }
    private void initializeAds() {
        // Once ads are initialized, this only triggers a load. initializingAds keeps a second call
        // from starting initialization twice.
        if (!adsAllowed()) return; if (adsInitialized) { loadAd(); return; } if (initializingAds) return; initializingAds = true; adsPhase = "loading"; changed();
        AdsInitListener listener = new AdsInitListener(this);
        h2_2 settings = h2_2.d();
        // Under the SDK's lock: if initialization is running, the listener is queued; if it is
        // finished, the status is reported at once; otherwise this call claims the start and
        // queues its listener.
        synchronized (settings.d) {
            if (settings.f) {
                settings.e.add(listener);
                return;
            }
            if (settings.g) {
                onAdsInitializeStatus(settings.e());
                return;
            }
            settings.f = true;
            settings.e.add(listener);
        }
        if (activity == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        synchronized (settings.h) {
            try {
                settings.b(activity);
                y1.f1_2 manager = settings.i;
                if (manager != null) {
                    manager.J3(new bg0(1, settings));
                    settings.i.H3(new ks());
                }
            } catch (RemoteException e) {
                d2.i_2.g("MobileAdsSettingManager initialization failed", e);
            }
            em.a(activity);
            // Feature flags choose one of two background executors. When neither is enabled,
            // initialization runs on the calling thread.
            if ((Boolean) gn.a.r() && (Boolean) y1.r_2.e.c.a(em.Lc)) {
                d2.i_2.a("Initializing on bg thread");
                d2.b_2.a.execute(new y1.g2_2(settings, 1));
            } else if ((Boolean) gn.b.r() && (Boolean) y1.r_2.e.c.a(em.Lc)) {
                d2.b_2.b.execute(new y1.g2_2(settings, 0));
            } else {
                d2.i_2.a("Initializing on calling thread");
                settings.c();
            }
            // Holders are created for the interstitial, rewarded and app-open formats on this
            // activity.
            settings.a = new f2_2(activity, r1.a_2.INTERSTITIAL);
            settings.b = new f2_2(activity, r1.a_2.REWARDED);
            settings.c = new f2_2(activity, r1.a_2.APP_OPEN_AD);
        }
    }
    final void loadAd() {
        // Only one ad is kept or loaded at a time, and no load starts while an ad is showing or a
        // purchase is running.
        if (!adsInitialized || !adsAllowed() || ad != null || loadingAd || showingAd || purchasing) return;
        // Banner bands use the inline banner. Bands other than banner and "adult" get no ad.
        // "adult" loads an interstitial.
        if (w4.AdAudience.isBannerBand(audience)) { loadBanner(); return; }
        if (!"adult".equals(w4.AdAudience.normalizeBand(audience))) return;
        // The session and epoch are captured for AdLoadCallback. applyAudience runs first so the
        // request uses the current band.
        loadingAd = true; adsPhase = "loading"; changed(); final int session = generation, epoch = adEpoch; applyAudience();
        e2.a_2.a(activity, "ca-app-pub-3940256099942544/1033173712", new r1.f_2(new r1.e_2(3)), new AdLoadCallback(this, session, epoch));
    }
    private void loadBanner() {
        // The host is made invisible before loading. A zero width returns before the retry timer
        // is set, so the layout listener can start the load once the host has a size.
        if (bannerHost == null || banner != null || SystemClock.elapsedRealtime() < nextBannerAttempt) return; bannerHost.setVisibility(View.INVISIBLE); int width = bannerHost.getWidth(); if (width <= 0) return;
        // The retry gate is set before the request, so the next attempt cannot start within 60 s
        // even if this one fails.
        bannerWidth = width; loadingAd = true; adsPhase = "loading"; nextBannerAttempt = SystemClock.elapsedRealtime() + BANNER_RETRY_MS; changed(); applyAudience(); final int session = generation, epoch = adEpoch;
        // Pixel width is converted to dp. For example, 1080 px at density 3.0 gives 360 dp.
        r1.h_2 view = new r1.h_2(activity); banner = view; int adaptiveWidthDp = (int) (width / activity.getResources().getDisplayMetrics().density);
        // Anchored adaptive size: height follows the width, capped at 15% of the screen height.
        Resources resources;
        DisplayMetrics metrics;
        int screenHeightDp;
        // The screen height in dp comes from the application context's resources. If they cannot
        // be read, -1 selects the fixed fallback size.
        if (activity != null && (resources = (activity.getApplicationContext() != null
                ? activity.getApplicationContext() : activity).getResources()) != null
                && (metrics = resources.getDisplayMetrics()) != null
                && resources.getConfiguration() != null) {
            screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        } else {
            screenHeightDp = -1;
        }
        r1.g_2 size;
        if (screenHeightDp == -1) {
            size = r1.g_2.k;
        } else {
            // Example: 360 dp wide on a 780 dp screen. maxHeight = min(90, round(117)) = 90. Since
            // 360 ≤ 432, height = round(360/320*50) = round(56.25) = 56, which stays within
            // 50..90. At 700 dp wide, round(700/728*90) gives 87.
            int maxHeight = Math.min(90, Math.round(screenHeightDp * 0.15F));
            int height = Math.max(Math.min(adaptiveWidthDp > 655 ? Math.round(adaptiveWidthDp / 728.0F * 90.0F)
                    : adaptiveWidthDp > 632 ? 81
                    : adaptiveWidthDp > 526 ? Math.round(adaptiveWidthDp / 468.0F * 60.0F) : adaptiveWidthDp > 432 ? 68 : Math.round(adaptiveWidthDp / 320.0F * 50.0F),
                    maxHeight), 50);
            size = new r1.g_2(adaptiveWidthDp, height);
        }
        size.d = true;
        view.setAdSize(size);
        view.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        // A localized label spans the host's width above the banner, and the banner wraps its own
        // size. Both are removed together by clearBanner.
        TextView label = new TextView(activity); label.setText(Locale.getDefault().getLanguage().equals("ru") ? "Реклама" : "Advertisement"); label.setTextColor(0xffb8c6dc); label.setTextSize(12); label.setGravity(Gravity.CENTER); bannerHost.addView(label, new LinearLayout.LayoutParams(-1, -2)); bannerHost.addView(view, new LinearLayout.LayoutParams(-2, -2));
        // The listener gets the session, the epoch and this view, so it can tell whether the
        // banner is still the current one.
        view.setAdListener(new AdLoadListener(this, session, epoch, view));
        view.b(new r1.f_2(new r1.e_2(3)));
    }
    /**
     * The epoch bump lets in-flight loads be told apart from current ones. The banner retry gate
     * resets so the next loadBanner can try immediately.
     */
    private void invalidateAds() { adEpoch++; ad = null; loadingAd = false; nextBannerAttempt = 0; clearBanner(); adsPhase = "waiting"; }
    /**
     * The listener is detached before the banner is released so the old view sends no more
     * callbacks. The host is emptied and hidden.
     */
    final void clearBanner() { if (banner != null) { banner.setAdListener(null); banner.a(); banner = null; } bannerWidth = 0; if (bannerHost != null) { bannerHost.removeAllViews(); bannerHost.setVisibility(View.GONE); } }
    private void setupConsent(int generation, int consentGeneration) {
        // A stale request is passed to finishConsent, which clears consentFlow.
        if (!consentCurrent(generation, consentGeneration)) {
            finishConsent(generation, consentGeneration, null);
            return;
        }
        refreshPrivacy();
        // The consent request runs only in the foreground, for accounts without ad-free that are
        // ad-eligible. Otherwise consentFlow is cleared.
        if (foreground && !accounts.hasAdFree() && accounts.adsEligible()) {
            ConsentFormListener listener = new ConsentFormListener(this, generation, consentGeneration, 0);
            com.google.android.gms.internal.consent_sdk.c_2 component = com.google.android.gms.internal.consent_sdk.c_2.q(activity);
            com.google.android.gms.internal.consent_sdk.t2_2 info = (com.google.android.gms.internal.consent_sdk.t2_2) ((w6) component.h).d();
            // When the "is_pub_misconfigured" flag is false or missing, a timestamp is queued and
            // the listener receives a failure built from the message "No available form can be
            // built." with code 3. When the flag is true, the listener is called with null.
            if (!info.a.b.getBoolean("is_pub_misconfigured", false)) {
                synchronized (info.c) {}
                ((Queue) ((com.google.android.gms.internal.consent_sdk.x_2) ((w6) component.g).d()).h.get())
                        .add(System.currentTimeMillis());
                com.google.android.gms.internal.consent_sdk.q forms = (com.google.android.gms.internal.consent_sdk.q) ((w6) component.e).d();
                com.google.android.gms.internal.consent_sdk.b0_2.a();
                new com.google.android.gms.internal.consent_sdk.p_2(activity, listener);
                s5 failure = new s5(2, listener);
                com.google.android.gms.internal.consent_sdk.b0_2.a();
                forms.c.get();
                failure.e(new yr("No available form can be built.", 3).a());
                return;
            }
            listener.a(null);
            return;
        }
        consentFlow = false;
        changed();
    }
    /**
     * The post helpers defer work to the main-looper handler. All three finished variants end in
     * finishConsent with the same serials.
     */
    private void postSetupConsent(int generation, int consentGeneration) { handler.post(() -> setupConsent(generation, consentGeneration)); }
    private void postConsentInfoFinished(int session, int serial, p3.b_2 error) { handler.post(() -> finishConsent(session, serial, error)); }
    private void postSetupConsentFinished(int session, int serial, p3.b_2 error) { handler.post(() -> finishConsent(session, serial, error)); }
    private void postPrivacyFinished(int session, int serial, p3.b_2 error) { handler.post(() -> finishConsent(session, serial, error)); }
    /**
     * Builds a one-element product list and validates it: every entry adds "subs", so the type set
     * has size 1 and passes the same-type check.
     */
    private void queryProduct() {
        List<c1.d> products = Collections.singletonList(new c1.d());
        if (products == null || products.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet<String> types = new HashSet<>();
        for (Object entry : products) {
            types.add("subs");
        }
        if (types.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        com.google.android.gms.internal.play_billing.b_2 copy;
        // A library list is copied through its own method. A plain list is copied into an array
        // and then wrapped, and an empty array maps to the shared empty instance.
        if (products instanceof com.google.android.gms.internal.play_billing.b_2) {
            copy = ((com.google.android.gms.internal.play_billing.b_2) products).e();
            if (copy.f()) {
                Object[] items = copy.toArray(com.google.android.gms.internal.play_billing.b_2.h);
                int length = items.length;
                if (length == 0) {
                    copy = com.google.android.gms.internal.play_billing.j_2.l;
                } else {
                    copy = new com.google.android.gms.internal.play_billing.j_2(items, length);
                }
            }
        } else {
            Object[] items = products.toArray();
            int length = items.length;
            // Null entries are rejected with a message naming the index of the first null.
            for (int index = 0; index < length; index++) {
                if (items[index] == null) {
                    throw new NullPointerException(g0_2.f("at index ", index));
                }
            }
            if (length == 0) {
                copy = com.google.android.gms.internal.play_billing.j_2.l;
            } else {
                copy = new com.google.android.gms.internal.play_billing.j_2(items, length);
            }
        }
        if (copy != null) {
            throw new NullPointerException();
        }
        throw new IllegalArgumentException("Product list must be set to a non empty list.");
    }
    private void handleProductDetails(int generation, c1.b_2 result, c1.e_2 details) {
        if (!current(generation)) return;
        // Offer, readiness and price are cleared first, so a failed result leaves nothing from the
        // previous query.
        offerToken = ""; billingReady = false; price = "";
        if (result.a == 0) throw new NullPointerException();
        // The phase is changed only when no verification, purchase or pending purchase owns it.
        if (!verifying && !purchasing && !hasPending) {
            phase = accounts.hasAdFree() ? "active" : billingReady && serverReady ? "ready" : "unavailable";
        }
        changed();
    }
    private void postQueryProduct(int generation, c1.b_2 result, c1.e_2 details) { handler.post(() -> handleProductDetails(generation, result, details)); }
    private void verify(String token, int generation, long startMillis) {
        if (!current(generation)) return;
        // An empty token is passed to the server as null.
        String purchaseToken = token.isEmpty() ? null : token;
        // PurchaseRequest carries the generation, start time and token, so the server reply can
        // come back through postVerify to this same attempt.
        accounts.verifyPurchase(purchaseToken, new PurchaseRequest(generation, startMillis, this, token));
    }
    /**
     * Static bridges let the listener classes reach private methods. Each one forwards its
     * arguments unchanged.
     */
    static void postVerify(int generation, long startMillis, PlayMonetization m, String token, String body) { m.postVerifyResult(generation, startMillis, token, body); }
    static void setupConsentCheck(PlayMonetization m, int generation, int consentGeneration) { m.setupConsent(generation, consentGeneration); }
    static void setupConsentPosted(PlayMonetization m, int session, int serial, p3.b_2 error) { m.postSetupConsentFinished(session, serial, error); }
    static void privacyCallback(PlayMonetization m, int session, int serial, p3.b_2 error) { m.postPrivacyFinished(session, serial, error); }
    static void purchasesUpdated(PlayMonetization m, c1.b_2 result, List<Object> purchases) { m.handlePurchasesUpdated(result, purchases); }
    static void restoreFinished(PlayMonetization m, int generation, c1.b_2 result, List<Object> purchases) { m.handleRestore(generation, result, purchases); }
    static void queryProductResult(PlayMonetization m, int generation, c1.b_2 result) { m.postQueryProduct(generation, result, null); }
    private void postVerifyResult(int generation, long startMillis, String token, String body) { handler.post(() -> handleVerifyResult(generation, body, startMillis, token)); }
    private void handleVerifyResult(int generation, String body, long startMillis, String token) {
        if (!current(generation)) return;
        try {
            JSONObject object = new JSONObject(body);
            // The server is still busy with another request: retry for a while.
            if (object.optString("error").equals("billing_busy") && SystemClock.elapsedRealtime() - startMillis < VERIFY_BUSY_TIMEOUT_MS) {
                // The retry keeps the same startMillis and returns before poll(), so the token
                // stays at the head. For example, a busy reply 59 s after the start schedules
                // another try, while one at 61 s is handled as final.
                handler.postDelayed(() -> verify(token, generation, startMillis), VERIFY_BUSY_RETRY_MS);
                return;
            }
            // The server counts as ready only when the schema equals SCHEMA (1) and
            // billingConfigured is true.
            serverReady = object.optInt("schema") == SCHEMA && object.optBoolean("billingConfigured");
            phase = serverReady ? accounts.hasAdFree() ? "active" : "ready" : "unavailable";
            // A ready, non-ad-free, eligible account goes on to consent. Any other account has its
            // ads hidden and marked "parent_blocked".
            if (!accounts.hasAdFree() && accounts.adsEligible()) {
                setupConsent();
            } else {
                invalidateAds();
                consentAsked = false;
                adsPhase = "parent_blocked";
            }
        } catch (Exception e) {
            // An unparsable body marks the server unavailable but still consumes the receipt
            // below, so one bad reply does not stall the queue.
            serverReady = false;
            phase = "unavailable";
        }
        // The head is removed only after a final answer, and then the next queued token starts.
        receipts.poll();
        verifying = false;
        changed();
        if (!receipts.isEmpty()) verifyNext();
    }
    private void verifyNext() {
        if (!closed && !uid.isEmpty() && !receipts.isEmpty()) {
            verifying = true;
            phase = "verifying";
            changed();
            // Each receipt gets a fresh start time, so the 60 s busy window is measured per
            // receipt.
            verify(receipts.peek(), generation, SystemClock.elapsedRealtime());
            return;
        }
        verifying = false;
    }
    public void onPurchasesUpdated(c1.b_2 result, List<Object> purchases) { handler.post(() -> handlePurchasesUpdated(result, purchases)); }
    private void handlePurchasesUpdated(c1.b_2 result, List<Object> purchases) {
        // fromPurchase is true when a purchase was running but the generation changed since it
        // began. That result is not trusted, and restore() runs instead. purchasing is cleared in
        // either case.
        boolean fromPurchase = purchasing && purchaseGeneration != generation; purchasing = false;
        if (closed || uid.isEmpty()) return; if (fromPurchase) { restore(); return; }
        int code = result.a;
        // 1: cancelled by the user, 7: item already owned.
        if (code == 1) { phase = accounts.hasAdFree() ? "active" : "ready"; changed(); return; }
        if (code == 7) { restore(); return; }
        // Code 0 with a list is accepted. Every other code, and a null list, marks billing
        // unavailable.
        if (code == 0 && purchases != null) accept(purchases); else { phase = "unavailable"; changed(); }
    }
    private void handleRestore(int generation, c1.b_2 result, List<Object> purchases) {
        if (!current(generation)) return;
        // restoring is cleared only for a live session. A stale result returns before touching it.
        restoring = false;
        if (result.a == 0) { accept(purchases); return; }
        phase = "unavailable";
        changed();
    }
    private void postRestore(int generation, c1.b_2 result, List<Object> purchases) { handler.post(() -> handleRestore(generation, result, purchases)); }
    // Any purchase entry in the list is rejected with a ClassCastException.
    private void accept(List<Object> purchases) {
        hasPending = false;
        Iterator<Object> iterator = purchases.iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
        enqueue("");
    }
    /**
     * A duplicate token or a full queue of 32 is ignored, but verification is still started if
     * idle. For example, enqueuing "" twice keeps one entry.
     */
    private void enqueue(String token) { if (receipts.size() < MAX_RECEIPTS && !receipts.contains(token)) receipts.add(token); if (!verifying) verifyNext(); }
    private void onAudienceChosen(int generation, String[] values, DialogInterface dialog, int which) {
        // The dialog reference is cleared before the stale check, so audience() can open a new
        // dialog either way. Example: which = 2 maps to "adult", which is saved in this account's
        // preferences.
        audienceDialog = null; if (!current(generation)) return; audience = values[which]; audiencePreferences().edit().putString("band", audience).apply(); applyAudience(); setupConsent(); changed();
    }
    /**
     * A banner whose width changed, for example after rotation from 360 to 640 dp, is dropped and
     * reloaded at the new width. With no banner and no load running, a width change starts a load.
     */
    private void onBannerLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { int width = right - left; if (width <= 0 || !w4.AdAudience.isBannerBand(audience) || !adsAllowed()) return; if (banner != null && bannerWidth != width) { invalidateAds(); loadAd(); } else if (banner == null && !loadingAd && width != oldRight - oldLeft) loadAd(); }
    /**
     * Initialization finishes on the main thread. After close() it stops before marking ads
     * initialized or loading.
     */
    private void onAdsInitialized() { if (closed) return; initializingAds = false; adsInitialized = true; loadAd(); }
    /**
     * The status object is not used; only completion matters.
     */
    void onAdsInitializeStatus(w1.a_2 ignored) { handler.post(this::onAdsInitialized); }
    @Override public void attachBannerHost(LinearLayout host) {
        bannerHost = host;
        host.setGravity(Gravity.CENTER_HORIZONTAL);
        host.setBackgroundColor(0xff172033);
        // The padding is 12 dp in pixels. For example, at density 2.75 that is round(33.0) = 33 px
        // top and bottom.
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        host.setPadding(0, padding, 0, padding);
        host.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBannerLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }
    @Override public void audience() {
        boolean locked;
        synchronized (accounts) {
            locked = accounts.parentalConsentRequired;
        }
        // The dialog opens only when the band is not locked, the session is live and in the
        // foreground, and no dialog, consent flow, ad or purchase is active.
        if (locked || !current(generation) || !foreground || audienceDialog != null || consentFlow || showingAd || purchasing) return;
        // Bumping consentGeneration rejects any consent result started before the new band is
        // picked.
        invalidateAds(); consentAsked = privacyRequired = false; ++consentGeneration; adsPhase = "age_required";
        final int generation = this.generation; boolean russian = Locale.getDefault().getLanguage().equals("ru");
        String[] labels = russian ? new String[]{"Младше 13 лет", "13–17 лет", "18 лет и старше", "Не указывать"} : new String[]{"Under 13", "13–17", "18 or older", "Prefer not to say"};
        final String[] values = new String[]{"under13", "13to17", "adult", "unknown"};
        // The dialog cannot be cancelled, so it closes only when the user picks one of the four
        // values.
        audienceDialog = new AlertDialog.Builder(activity).setTitle(russian ? "Возрастная группа" : "Age group").setItems(labels, (dialog, which) -> onAudienceChosen(generation, values, dialog, which)).setCancelable(false).create();
        audienceDialog.show(); changed();
    }
    @Override public void boundary() {
        if (closed || !foreground || uid.isEmpty() || purchasing || showingAd) return;
        // For bands other than "adult", a boundary only tries to load an ad. Boundaries are
        // counted toward interstitials only for "adult".
        if (!"adult".equals(w4.AdAudience.normalizeBand(audience))) { loadAd(); return; }
        // The count saturates at Integer.MAX_VALUE instead of overflowing.
        synchronized (placement) { if (placement.count < Integer.MAX_VALUE) placement.count++; }
        long now = SystemClock.elapsedRealtime();
        boolean visible = foreground;
        boolean adFree = accounts.hasAdFree();
        boolean allowed = adsAllowed();
        boolean hasAd = ad != null;
        boolean eligible;
        synchronized (placement) {
            if (!placement.ready) { placement.lastMillis = now; placement.ready = true; }
            // All conditions must hold: at least 3 boundaries, 10 minutes since the last show and
            // since the window start, and a loaded ad. Example: starting at t = 0, the third
            // boundary at 4 minutes is not eligible, but a boundary at 11 minutes is.
            eligible = visible && !adFree && allowed && hasAd && placement.count >= 3 && now - placement.lastMillis >= BOUNDARY_COOLDOWN_MS && now - placement.startMillis >= BOUNDARY_COOLDOWN_MS;
        }
        if (!eligible) { loadAd(); return; }
        // The ad reference is cleared before showing, so each loaded ad is shown once. showingAd
        // blocks new loads until the listener reports back.
        e2.a_2 shown = ad; ad = null; showingAd = true; adsPhase = "showing"; changed(); final int session = generation;
        AdStateListener listener = new AdStateListener(this, session);
        fr interstitial = (fr) shown;
        try {
            // The full-screen callback is registered on the remote content. A RemoteException is
            // only logged, and the ad is still shown.
            y1.k0_2 content = interstitial.c;
            if (content != null) {
                content.l1(new y1.s_2(listener));
            }
        } catch (RemoteException e) {
            d2.i_2.i("#007 Could not call remote method.", e);
        }
        shown.b(activity);
    }
    }
