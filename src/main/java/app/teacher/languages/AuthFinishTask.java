/*
 * Runs one of several deferred actions chosen by kind, casting its Object fields back in run. Kind
 * 0 finishes a pending Google sign-in with the saved attempt and verifier. Kind 1 passes a product
 * query result to PlayMonetization, and other kinds pass value and payload on to the target.
 */
package app.teacher.languages;

import org.json.JSONObject;

public final class AuthFinishTask implements Runnable {
    public final int kind;

    public final Object target;
    public final int value;
    public final Object payload;

    public AuthFinishTask(AccountManager target, JSONObject started, int sessionId) { this.kind = 0;
this.target = target;
this.payload = started;
this.value = sessionId; }
    public AuthFinishTask(int value, int kind, Object target, Object payload) { this.kind = kind;
this.target = target;
this.value = value;
this.payload = payload; }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AccountManager target = ((AccountManager)this.target);
                JSONObject started = ((JSONObject)this.payload);
                int sessionId = value;
                // An early return for a disposed or stale flow still runs the finally block, which
                // clears refreshing and notifies. A still-pending result falls through to the poll
                // below. Errors are recorded only while sessionId matches generation. A denied or
                // expired error also clears storage, and if that clear fails the error becomes
                // storage.
                try { JSONObject result = target.request("POST", "/v1/auth/google/finish", new JSONObject().put("attempt", started.getString("attempt")).put("verifier", started.getString("verifier")), null); if (target.disposed || sessionId != target.generation) return; if (!result.optBoolean("pending")) { target.applySession(result, sessionId); return; } }
        catch (Exception e) { if (sessionId == target.generation) { target.setError(e); if (target.error.equals("denied") || target.error.equals("expired")) try { target.clearStorage(); } catch (Exception ex) { target.error = "storage"; } } return; } finally { target.refreshing.set(false); target.notifyChanged(); }
        // Reached only for a pending result: poll again after 2000 ms, but only if the flow is
        // current, enabled and not disposed.
        if (!target.disposed && target.enabled && sessionId == target.generation) target.handler.postDelayed(target.pollTask, 2000); ; return; case 1:
                        PlayMonetization.queryProductResult(((PlayMonetization)this.target), value, ((c1.b_2)this.payload)); return; default: ((b0.a_2)this.target).b.d(value, payload); }
            }
        }
