/*
 * Starts a Google sign-in off the UI thread. It builds a PKCE verifier and challenge, asks the
 * server to start an attempt, validates the reply, and saves the pending attempt before handing
 * the authorization URL to the UI thread. The save, the hand-off and any error report all require
 * sessionId to still equal generation.
 */
package app.teacher.languages;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import app.teacher.util.AppHelpers;

public final class StartGoogleAuthTask implements Runnable {

    public final AccountManager authFlow;
    public final int sessionId;

    public StartGoogleAuthTask(AccountManager authFlow, int sessionId) {
        this.authFlow = authFlow;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        try {
                JSONObject admission = authFlow.admissionPayload();
                // Under parental consent only an ageBand of exactly adult may continue; a missing
                // band fails too.
                if (authFlow.parentalConsentRequired && !"adult".equals(admission.optString("ageBand"))) throw new AuthException("parent_email_required");
                authFlow.checkCapabilities();
                // PKCE pair: random verifier and its SHA-256 challenge.
                byte[] randomBytes = new byte[32];
                authFlow.random.nextBytes(randomBytes);
                // 32 random bytes encode to a 43-character unpadded URL-safe verifier. The
                // challenge is the same encoding of the verifier's SHA-256 digest.
                String verifier = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                JSONObject started = authFlow.request("POST", "/v1/auth/google/start", new JSONObject().put("challenge", challenge).put("device", AccountManager.deviceName()).put("ageBand", admission.optString("ageBand")), null);
                String attempt = started.getString("attempt"); String url = started.getString("authorizationUrl");
                // The attempt id must be exactly 43 URL-safe characters, and the authorization URL
                // must pass isValidGoogleAuthUrl for this service.
                if (!attempt.matches("[A-Za-z0-9_-]{43}") || !AppHelpers.isValidGoogleAuthUrl(url, authFlow.serviceUrl)) throw new AuthException("server");
                // The pending record expires 600,000 ms (10 minutes) from now. A stale generation
                // or a failed saveIfCurrent returns without changing phase.
                if (authFlow.disposed || sessionId != authFlow.generation || !authFlow.saveIfCurrent(new JSONObject().put("admission", admission).put("pending", new JSONObject().put("attempt", attempt).put("verifier", verifier).put("until", System.currentTimeMillis() + 600_000L)), sessionId)) return;
                authFlow.phase = "waiting"; authFlow.activity.runOnUiThread(new AccountActionTask(authFlow, sessionId, url));
        } catch (Exception e) { if (sessionId == authFlow.generation) authFlow.setError(e); } finally { authFlow.refreshing.set(false); authFlow.notifyChanged(); }
    }
}
