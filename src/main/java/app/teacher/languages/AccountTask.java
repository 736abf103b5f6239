package app.teacher.languages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one account network job. Kind 0 handles the cloud progress of accountProgress, kind 1 the
 * e-mail sign-in steps, and kind 2 an AI conversation request. The seven-argument constructor
 * always sets kind 1. The fields are reused per kind.
 */
public final class AccountTask implements Runnable {
    public final int kind;
    public final AccountManager manager;
    public final int generation;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public final Object extra;

    public AccountTask(AccountManager manager, String mode, String email, String password, String code, String displayName, int generation) {
        this.kind = 1;
        this.manager = manager;
        this.generation = generation;
        this.first = mode;
        this.second = email;
        this.third = password;
        this.fourth = code;
        this.extra = displayName;
    }

    public AccountTask(AccountManager manager, int generation, String first, String second, String third, String fourth, Object extra, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.generation = generation;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.extra = extra;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            String action = first, revision = second, progress = third, token = fourth, accountId = (String) extra;
            String restored = null;
            try {
                // "" means no cloud status was read yet, so a save needs a status first.
                JSONObject response = action.equals("delete") ? manager.request("DELETE", "/v1/progress", null, token)
                    : CloudProgressTask.send(manager, action, revision, progress, token);
                // The same metadata rules as CloudProgressTask.
                JSONObject meta = CloudProgressTask.checkedMeta(response);
                if (action.equals("load")) restored = CloudProgressTask.checkedBackup(response, meta);
                synchronized (manager) {
                    // Only the account and generation that started the job store its result.
                    if (manager.disposed || generation != manager.generation || !accountId.equals(manager.accountId())) break;
                    manager.seal(new JSONObject(manager.state.toString()).put("cloud", meta));
                    manager.phase = "signed_in";
                }
                // A loaded backup goes to the page through window.TeacherAccountRestore.
                if (restored != null) manager.restoreListener.activity.restoreAccountProgress(accountId, restored);
            } catch (Exception e) { if (generation == manager.generation) manager.setError(e); }
            finally { manager.refreshing.set(false); manager.notifyChanged(); }
            break;
        }
        case 1: {
            String mode = first, email = second, password = third, code = fourth, name = (String) extra;
            try {
                // mode is the path suffix: login, register, verify, reset/start or reset/finish.
                JSONObject body = new JSONObject().put("email", email);
                if (mode.equals("login") || mode.equals("register") || mode.equals("reset/finish")) body.put("password", password);
                if (mode.equals("verify") || mode.equals("reset/finish")) body.put("code", code);
                if (mode.equals("login") || mode.equals("register") || mode.equals("verify")) body.put("device", AccountManager.deviceName());
                if (mode.equals("register")) {
                    // Under parental consent a band other than adult must already be approved.
                    JSONObject admission = manager.admissionPayload();
                    String band = admission.optString("ageBand");
                    if (manager.parentalConsentRequired && !"adult".equals(band) && !admission.optBoolean("approved")) throw new AuthException("parent_consent_required");
                    body.put("name", name).put("ageBand", band).putOpt("parentConsentCode", admission.opt("parentConsentCode"));
                }
                JSONObject response = manager.request("POST", "/v1/auth/email/" + mode, body, null);
                // login and verify always answer with a session; register does unless a code was
                // sent first.
                if (mode.equals("login") || mode.equals("verify") || response.has("session")) manager.applySession(response, generation);
                else if (!manager.disposed && generation == manager.generation) {
                    manager.phase = mode.equals("register") ? "verify_sent" : mode.equals("reset/start") ? "reset_sent" : "reset_done";
                }
            } catch (Exception e) { if (generation == manager.generation) manager.setError(e); }
            finally { manager.refreshing.set(false); manager.notifyChanged(); }
            break;
        }
        default: {
            String action = second, envelope = third, token = fourth;
            ResultCallback done = (ResultCallback) extra;
            String result;
            try {
                // The service's answer goes to the page verbatim; failures become {"error":code}.
                result = manager.request("POST", "/v1/ai/" + action, new JSONObject(envelope), token).toString();
            } catch (Exception e) {
                result = "{\"error\":" + JSONObject.quote(e instanceof AuthException ? ((AuthException) e).code : (e instanceof JSONException ? "server" : "network")) + "}";
            } finally { manager.refreshing.set(false); }
            if (!manager.disposed) { manager.notifyChanged(); done.onResult(result); }
            break;
        }
        }
    }
}
