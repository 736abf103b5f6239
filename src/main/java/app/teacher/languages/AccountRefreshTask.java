/*
 * Runs one of three background jobs chosen by kind, which each constructor fixes: refreshing the
 * signed-in account profile (0), handing a finished purchase restore to PlayMonetization (1), and
 * running a guarded store step followed by an upload or a retry for a work context (2). The
 * untyped target, first and second fields are cast back per kind. The generation field holds the
 * session generation for kinds 0 and 1 but the attempt count for kind 2.
 */
package app.teacher.languages;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.json.JSONObject;

import billing.PurchaseUpdate;
import guard.Guard;
import guard.GuardException;
import retry.RetryTask;
import scheduler.RetryScheduler;
import store.LocalStore;
import store.StoreGuard;
import tasks.StoreAction;
import work.WorkContext;

public final class AccountRefreshTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final int generation;

    /**
     * Kind 0: token authenticates the request and accountId is the account the profile must belong
     * to.
     */
    public AccountRefreshTask(AccountManager target, String token, String accountId, int generation) {
        this.kind = 0;
        this.target = target;
        this.first = token;
        this.second = accountId;
        this.generation = generation;
    }

    public AccountRefreshTask(PlayMonetization target, int generation, PurchaseUpdate update, List purchases) {
        this.kind = 1;
        this.target = target;
        this.generation = generation;
        this.first = update;
        this.second = purchases;
    }

    /**
     * Kind 2 stores the attempt count in generation and the completion callback in second.
     */
    public AccountRefreshTask(com.google.android.gms.internal.consent_sdk.c_2 target, WorkContext workContext, int attempt, Runnable callback) {
        this.kind = 2;
        this.target = target;
        this.first = workContext;
        this.generation = attempt;
        this.second = callback;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            AccountManager manager = (AccountManager)this.target;
            String token = (String)first;
            String accountId = (String)second;
            int refreshGeneration = generation;
                    try {
                        JSONObject response = manager.request("GET", "/v1/account", null, token);
                        JSONObject profile = response.getJSONObject("profile");
                        long now = System.currentTimeMillis();
                        long serverSessionExpiry = response.getLong("expiresAt");
                        // When parental consent is required, a profile without ads approval fails
                        // with "age_required", which signs the user out below.
                        if(manager.parentalConsentRequired && !AccountManager.hasParentalAdsApproval(profile)) throw new AuthException("age_required");
                        // Checks id match, name at most 100 chars, email at most 320, non-negative
                        // adFreeUntil, and an expiry in the future but no more than 2678400000 ms
                        // (31 days) ahead; with now = 0, expiresAt 2678400001 is rejected.
                        if(!accountId.equals(profile.getString("id")) || profile.getString("name").length() > 100
                            || profile.getString("email").length() > 320 || profile.optLong("adFreeUntil", 0L) < 0L
                            || serverSessionExpiry <= now || serverSessionExpiry > now + 2678400000L) throw new AuthException("server");
                        synchronized(manager) {
                            // This break leaves the switch case, so a stale or disposed session
                            // stores nothing while finally still runs.
                            if(manager.disposed || refreshGeneration != manager.generation || !accountId.equals(manager.accountId())) break;
                            // State is copied through its JSON text and only profile, expiry and
                            // check time are replaced before sealing the copy.
                            manager.seal(new JSONObject(manager.state.toString()).put("profile", profile)
                                .put("expiresAt", serverSessionExpiry).put("entitlementCheckedAt", now));
                        }
                    } catch(Exception e) {
                        // A rejected session or missing consent signs the user out locally.
                        if(e instanceof AuthException && (((AuthException)e).code.equals("denied")
                            || ((AuthException)e).code.equals("age_required") || ((AuthException)e).code.equals("parent_consent_required"))) {
                            // Only denied, age_required and parent_consent_required sign out; for
                            // the current generation storage is cleared and the phase becomes
                            // "guest" with error "expired", or "error"/"storage" if clearing
                            // fails. Other failures leave state as it was.
                            synchronized(manager) { if(refreshGeneration != manager.generation) break; try { manager.clearStorage(); manager.phase = "guest"; manager.error = "expired"; } catch(Exception ignored) { manager.phase = "error"; manager.error = "storage"; } }
                        }
                    } finally { manager.refreshing.set(false); manager.notifyChanged(); }
            break;
        }

        case 1: {
            final PlayMonetization monetization = (PlayMonetization)this.target;
            final int startedAt = generation; final PurchaseUpdate purchaseUpdate = (PurchaseUpdate)first;
            final List purchases = (List)second;
                    // The captured generation, update and purchases are passed on unchanged.
                    PlayMonetization.restoreFinished(monetization, startedAt, purchaseUpdate, purchases);
            break;
        }

        default: {
            final com.google.android.gms.internal.consent_sdk.c_2 uploader = (com.google.android.gms.internal.consent_sdk.c_2)this.target;
            final WorkContext workContext = (WorkContext)first;
            int attempt = generation;
            final Runnable callback = (Runnable)second;
            Guard guard = (Guard)uploader.f;
                    // The callback runs in finally, so it fires after an upload, a handed-back
                    // retry or a rescheduling alike.
                    try {
                        LocalStore store = (LocalStore)uploader.c;
                        // The store step runs under the guard before connectivity is checked.
                        StoreAction action = new StoreAction(2, store);
                        ((StoreGuard)guard).runGuarded(action);
                        NetworkInfo active = ((ConnectivityManager)((Context)uploader.a_3).getSystemService("connectivity")).getActiveNetworkInfo();
                        // With a connected active network the upload proceeds at the same attempt
                        // number.
                        if(active != null && active.isConnected()) uploader.j(workContext, attempt);
                        else {
                            // Without a connection the work is handed back through the guard.
                            RetryTask retry = new RetryTask(uploader, workContext, attempt);
                            ((StoreGuard)guard).runGuarded(retry);
                        }
                    } catch(GuardException error) {
                        // When the guard fails, the work is rescheduled with the attempt count
                        // raised by one.
                        RetryScheduler scheduler = (RetryScheduler)uploader.d;
                        attempt++;
                        scheduler.schedule(workContext, attempt, false);
                    }
                    finally { callback.run(); }
            break;
        }
        }
    }
}
