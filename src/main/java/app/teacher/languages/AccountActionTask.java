package app.teacher.languages;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import common.AgeBand;

/**
 * Kind 0 opens a URL in a browser, kind 1 checks a parental consent code, and any other kind
 * deletes the account. The three-argument constructor always sets kind 0.
 */
public final class AccountActionTask implements Runnable {
    public final int kind;
    public final AccountManager manager;
    public final int generation;
    public final String token;

    public AccountActionTask(AccountManager manager, int generation, String token) {
        this.kind = 0;
        this.manager = manager;
        this.generation = generation;
        this.token = token;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            AccountManager manager0 = manager;
            int openGeneration = generation;
            String url = token;
            // Opening is skipped when the manager was disposed or a newer session began after the
            // request.
            if(!manager0.disposed && openGeneration == manager0.generation) {
                try {
                    manager0.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch(Exception e) {
                    manager0.error = "browser";
                    manager0.phase = "error";
                    manager0.notifyChanged();
                }
            }
            break;
        }
        case 1: {
            AccountManager manager1 = manager;
            String consentCode = token;
            int challengeGeneration = generation;
                    try {
                        // Only a 43-character code of letters, digits, underscore and hyphen is
                        // sent to the server.
                        if(consentCode == null || !consentCode.matches("[A-Za-z0-9_-]{43}")) throw new AuthException("parent_consent_required");
                        manager1.checkCapabilities();
                        JSONObject response = manager1.request("POST", "/v1/parental-consent/check",
                            new JSONObject().put("code", consentCode), null);
                        String band = response.optString("ageBand");
                        // The server must approve, return a valid non-adult age band, and give
                        // adsApproved as a real boolean.
                        if(!response.optBoolean("approved") || !AgeBand.isValid(band) || "adult".equals(band)
                            || !(response.opt("adsApproved") instanceof Boolean)) throw new AuthException("server");
                        // The approved age band must match the one recorded at admission.
                        JSONObject admission;
                        // state is read under the manager lock, and the band comparison runs after
                        // the lock is released.
                        synchronized(manager1) { admission = manager1.state.optJSONObject("admission"); }
                        if(admission == null || !band.equals(admission.optString("ageBand"))) throw new AuthException("parent_consent_required");
                        manager1.saveIfCurrent(
                            new JSONObject().put("admission", new JSONObject().put("ageBand", band).put("parentConsentCode", consentCode).put("approved", true)),
                            challengeGeneration);
                    } catch(Exception e) { if(challengeGeneration == manager1.generation) manager1.setError(e); }
                    finally { manager1.refreshing.set(false); manager1.notifyChanged(); }
            break;
        }
        default: {
            AccountManager manager2 = manager;
            String accountToken = token;
            int deletionGeneration = generation;
                    try { manager2.request("DELETE", "/v1/account", null, accountToken);
                        // Local storage is cleared only after the server accepted the deletion and
                        // the session is still current.
                        if(!manager2.disposed && deletionGeneration == manager2.generation) { manager2.clearStorage(); manager2.phase = "deleted"; } }
                    catch(Exception e) { if(deletionGeneration == manager2.generation) manager2.setError(e); }
                    finally { manager2.refreshing.set(false); manager2.notifyChanged(); }
            break;
        }
        }
    }

    public AccountActionTask(AccountManager manager, String token, int generation, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.token = token;
        this.generation = generation;
    }
}
