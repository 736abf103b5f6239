/*
 * Runs one of two server checks against AccountManager, chosen by kind: verifying or refreshing
 * monetization entitlement (0) and reading or revoking device sessions (any other kind). Both
 * validate the answer field by field, store it under the manager lock only when the generation and
 * account still match, then clear refreshing and notify listeners. Kind 0 always ends by handing a
 * result JSON string to PlayMonetization.postVerify, a fixed billing_verification error on any
 * failure.
 */
package app.teacher.languages;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingSyncTask implements Runnable {
    public final int kind;
    public final AccountManager api;
    public final String purchaseToken;
    public final String token;
    public final String accountId;
    public final int generation;
    public final Object payload;

    /**
     * Fields are reused in the session kind: purchaseToken holds the action, token the path,
     * accountId the auth token and payload the expected account id; in kind 0 payload is the
     * PurchaseRequest.
     */
    public BillingSyncTask(AccountManager api, String purchaseToken, String token, String accountId, int generation, Object payload, int kind) {
        this.kind = kind;
        this.api = api;
        this.purchaseToken = purchaseToken;
        this.token = token;
        this.accountId = accountId;
        this.generation = generation;
        this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            final AccountManager manager = api;
            final String purchase = purchaseToken; final String authToken = token; final String expectedId = accountId;
            final int requestGeneration = generation; final PurchaseRequest purchaseRequest = (PurchaseRequest)payload;
            String result;
            try {
                JSONObject body = null;
                // A purchase token turns the call into a POST to the purchase route; without one
                // it is a GET of current status.
                if(purchase != null) body = new JSONObject().put("purchaseToken", purchase);
                String method = body == null? "GET" : "POST";
                String route = body == null? "/v1/monetization" : "/v1/monetization/purchase";
                JSONObject response = manager.request(method, route, body, authToken);
                JSONObject profile = response.getJSONObject("profile");
                long adFreeUntil = profile.optLong("adFreeUntil", 0L);
                if(manager.parentalConsentRequired && !AccountManager.hasParentalAdsApproval(profile)) throw new AuthException("parent_service_unavailable");
                // Only schema 1 answers for the expected account with a non-negative adFreeUntil
                // are accepted.
                if(!expectedId.equals(profile.getString("id")) || adFreeUntil < 0L || response.optInt("schema") != 1) throw new AuthException("server");
                synchronized(manager){ // Only the session that started the check may store its result.
                    // Unlike the session branch, a stale session here throws, so the caller gets
                    // the error result rather than silence.
                    if(manager.disposed || requestGeneration != manager.generation || !expectedId.equals(manager.accountId())) throw new AuthException("expired");
                    manager.seal(new JSONObject(manager.state.toString()).put("profile", profile)
                        .put("entitlementCheckedAt", System.currentTimeMillis()));
                }
                // The profile is removed from the answer, so the reported result carries only the
                // other fields.
                response.remove("profile");
                result = response.toString();
            } catch(Exception ignored) {
                // Every Exception collapses to the same error JSON, whatever its cause.
                result = "{\"error\":\"billing_verification\"}";
            } catch(Throwable t) {
                manager.refreshing.set(false); manager.notifyChanged();
                PlayMonetization.postVerify(purchaseRequest.code, purchaseRequest.startedAt, purchaseRequest.monetization, purchaseRequest.productId, "{\"error\":\"billing_verification\"}");
                throw t;
            }
            manager.refreshing.set(false); manager.notifyChanged();
            PlayMonetization.postVerify(purchaseRequest.code, purchaseRequest.startedAt, purchaseRequest.monetization, purchaseRequest.productId, result);
            break;
        }
        default: {
            final AccountManager manager = api;
            final String action = purchaseToken; final String path = token; final String authToken = accountId;
            final int requestGeneration = generation; final String expectedAccountId = (String)payload;
            // Failures of the current generation go through setError; when that yields "denied",
            // storage is cleared and the phase becomes "guest" with error "expired", or error
            // "storage" if clearing fails.
            try {
                // Action "status" reads sessions with GET; any other action sends DELETE to the
                // given path.
                JSONObject response = manager.request(action.equals("status")? "GET" : "DELETE", path, null, authToken); JSONArray rows = response.getJSONArray("sessions"); int current = 0; long now = System.currentTimeMillis(); HashSet<String> ids = new HashSet<>();
                // The list must hold between 1 and 50 sessions.
                if(rows.length() < 1 || rows.length() > 50) throw new AuthException("server");
                for(int i = 0; i < rows.length(); ++i) {
                    JSONObject session = rows.getJSONObject(i); String sid = session.getString("id");
                    // A repeated session id rejects the whole answer.
                    if(!ids.add(sid)) throw new AuthException("server");
                    String device = session.getString("device");
                    long created = session.getLong("createdAt"), expires = session.getLong("expiresAt");
                    // Each session needs a 32-char lowercase hex id, a device label of at most 100
                    // chars without control characters, a creation time not negative and at most
                    // 300000 ms (5 min) ahead, creation before expiry, and an expiry in the future
                    // but within 31 days.
                    if(sid == null || !sid.matches("[a-f0-9]{32}") || device == null || device.length() > 100
                        || device.matches("(?s).*[\\x00-\\x1f\\x7f].*") || created < 0L || created > now + 300000L
                        || created >= expires || expires <= now || expires > now + 2678400000L) throw new AuthException("server");
                    if(session.getBoolean("current")) current++;
                }
                // Exactly one session must be flagged current; zero or two fail as a server error.
                if(current != 1) throw new AuthException("server");
                synchronized(manager) {
                    // A stale or disposed session breaks out silently without setting an error.
                    if(manager.disposed || requestGeneration != manager.generation || !expectedAccountId.equals(manager.accountId())) break;
                    // Any failure while sealing is reported as the "storage" code.
                    try { manager.seal(new JSONObject(manager.state.toString()).put("devices", new JSONObject().put("sessions", rows).put("checkedAt", now))); } catch(Exception e) { throw new AuthException("storage"); }
                    manager.phase = action.equals("status") ? "signed_in" : "sessions_revoked";
                }
            } catch(Exception e) { synchronized(manager) { if(requestGeneration == manager.generation) { manager.setError(e); if(manager.error.equals("denied")) { try { manager.clearStorage(); manager.phase = "guest"; manager.error = "expired"; } catch(Exception ignored) { manager.error = "storage"; } } } } }
            finally { manager.refreshing.set(false); manager.notifyChanged(); } break;
        }
        }
    }
}
