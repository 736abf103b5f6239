/*
 * Runs one of three account actions, chosen by kind: opening a link in a browser (0), checking a
 * parental consent code with the server (1), or deleting the account (any other value). Each
 * action carries the manager generation captured when the task was built and compares it with the
 * live generation before touching shared manager state, so the result of a superseded session is
 * dropped. The consent and deletion branches clear manager.refreshing and notify listeners in
 * finally, whether the request succeeded or failed.
 */
package app.teacher.languages;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import common.AgeBand;

public final class AccountActionTask implements Runnable {
    public final int kind;
    public final AccountManager manager;
    public final int generation;
    public final String token;

    /**
     * This constructor always sets kind 0, so the token is treated as the URL to open.
     */
    public AccountActionTask(AccountManager manager, int generation, String token) {
        this.kind = 0;
        this.manager = manager;
        this.generation = generation;
        this.token = token;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            int openGeneration = generation;
            String url = token;
            // The browser is opened only while the manager is alive and no newer session has
            // started since the task was queued.
            if(!manager.disposed && openGeneration == manager.generation) {
                try {
                    manager.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch(Exception e) {
                    // A failed launch, such as no app to handle the VIEW intent, is surfaced as
                    // phase "error" with error code "browser".
                    manager.error = "browser";
                    manager.phase = "error";
                    manager.notifyChanged();
                }
            }
            break;
        }
        case 1: {
            String consentCode = token;
            int challengeGeneration = generation;
                    try {
                        // The code must be exactly 43 characters from letters, digits, '_' and
                        // '-'; null or any other shape fails before any network call.
                        if(consentCode == null || !consentCode.matches("[A-Za-z0-9_-]{43}")) throw new AuthException("parent_consent_required");
                        manager.checkCapabilities();
                        JSONObject response = manager.request("POST", "/v1/parental-consent/check",
                            new JSONObject().put("code", consentCode), null);
                        String band = response.optString("ageBand");
                        // The server must approve, return a valid non-adult age band and give
                        // adsApproved as a real Boolean; anything else counts as a bad server
                        // answer.
                        if(!response.optBoolean("approved") || !AgeBand.isValid(band) || "adult".equals(band)
                            || !(response.opt("adsApproved") instanceof Boolean)) throw new AuthException("server");
                        // The approved age band must match the one recorded at admission.
                        JSONObject admission;
                        // The admission record is read under the manager lock because other tasks
                        // replace manager.state concurrently.
                        synchronized(manager) { admission = manager.state.optJSONObject("admission"); }
                        if(admission == null || !band.equals(admission.optString("ageBand"))) throw new AuthException("parent_consent_required");
                        // The new admission record keeps the checked band and code and marks it
                        // approved; the captured generation is passed along with it.
                        manager.saveIfCurrent(
                            new JSONObject().put("admission", new JSONObject().put("ageBand", band).put("parentConsentCode", consentCode).put("approved", true)),
                            challengeGeneration);
                    } catch(Exception e) { if(challengeGeneration == manager.generation) manager.setError(e); }
                    finally { manager.refreshing.set(false); manager.notifyChanged(); }
            break;
        }
        default: {
            String accountToken = token;
            int deletionGeneration = generation;
                    // Storage is cleared and the phase set to "deleted" only after the server call
                    // succeeds and only for the still-current, undisposed session.
                    try { manager.request("DELETE", "/v1/account", null, accountToken);
                        if(!manager.disposed && deletionGeneration == manager.generation) { manager.clearStorage(); manager.phase = "deleted"; } }
                    catch(Exception e) { if(deletionGeneration == manager.generation) manager.setError(e); }
                    finally { manager.refreshing.set(false); manager.notifyChanged(); }
            break;
        }
        }
    }

    /**
     * Argument order differs from the other constructor; kind 1 runs the consent check and any
     * value other than 0 or 1 runs deletion.
     */
    public AccountActionTask(AccountManager manager, String token, int generation, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.token = token;
        this.generation = generation;
    }
}
