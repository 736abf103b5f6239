/*
 * Saves, reads the metadata of, or loads the account's cloud progress backup, then reports a JSON
 * result to the callback. run sends through send, validates metadata with checkedMeta, validates
 * the backup with checkedBackup for "load", and seals the metadata into manager state while the
 * session and account still match. The result is either {"meta": …} (plus "backup" when loading)
 * or {"error": code}; refreshing is cleared and the callback fires only while the manager is not
 * disposed.
 */
package app.teacher.languages;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudProgressTask implements Runnable {
    public final AccountManager manager;
    public final int generation;
    public final String mode;
    public final String revision;
    public final String backup;
    public final String token;
    public final String accountId;
    public final ResultCallback callback;

    public CloudProgressTask(AccountManager manager, int generation, String mode, String revision, String backup, String token, String accountId, ResultCallback callback) {
        this.manager = manager;
        this.generation = generation;
        this.mode = mode;
        this.revision = revision;
        this.backup = backup;
        this.token = token;
        this.accountId = accountId;
        this.callback = callback;
    }

    @Override public void run() {
                JSONObject result = new JSONObject();
                try {
                try {
                    // A disposed manager or newer session fails early, before any network request.
                    if(manager.disposed || generation != manager.generation) throw new AuthException("expired");
                    JSONObject response = send(manager, mode, revision, backup, token);
                    JSONObject meta = checkedMeta(response);
                    // Only "load" adds the backup to the result; "save" and "status" return
                    // metadata alone.
                    if(mode.equals("load")) result.put("backup", checkedBackup(response, meta));
                    // The metadata is stored only for the account that started the request.
                    synchronized(manager) {
                        if(manager.disposed || generation != manager.generation || !accountId.equals(manager.accountId())) {
                            throw new AuthException("expired");
                        }
                        manager.seal(new JSONObject(manager.state.toString()).put("cloud", meta));
                    }
                    result.put("meta", meta);
                } catch(Exception e) {
                    // Error codes come from AuthException as is, JSONException becomes "server"
                    // and anything else "network"; a response missing "revision" gives "server".
                    try { result = new JSONObject().put("error", e instanceof AuthException ? ((AuthException)e).code : (e instanceof JSONException ? "server" : "network")); } catch(Exception ignored) {}
                }
                } catch(Throwable t) {
                    // On an Error the listeners and callback are still served with the partial
                    // result before rethrowing.
                    manager.refreshing.set(false);
                    if(!manager.disposed) { manager.notifyChanged(); callback.onResult(result.toString()); }
                    throw t;
                }
                manager.refreshing.set(false);
                if(!manager.disposed) { manager.notifyChanged(); callback.onResult(result.toString()); }
    }

    /** Sends a save, or reads the metadata ("status") or the whole backup (any other mode). */
    static JSONObject send(AccountManager manager, String mode, String revision, String backup, String token) throws Exception {
        JSONObject response;
        if(mode.equals("save")) {
            // The base revision must be "none" or 32 lowercase hex chars.
            if(revision == null || !revision.matches("none|[a-f0-9]{32}")) throw new AuthException("cloud_unknown");
            // The backup may be at most 8388608 UTF-8 bytes (8 MiB).
            if(backup == null || backup.getBytes(StandardCharsets.UTF_8).length > 8388608) throw new AuthException("cloud_too_large");
            // Parsing rejects a backup that is not a JSON object before it is uploaded; the
            // JSONException maps to "server".
            new JSONObject(backup);
            response = manager.request("PUT", "/v1/progress", new JSONObject().put("revision", revision).put("backup", backup), token);
        } else {
            response = manager.request("GET", mode.equals("status") ? "/v1/progress/meta" : "/v1/progress", null, token);
        }
        return response;
    }

    /** The checked metadata of a progress answer. */
    static JSONObject checkedMeta(JSONObject response) throws JSONException, AuthException {
        String revision = response.getString("revision"), digest = response.getString("sha256");
        long bytes = response.getLong("bytes"), updatedAt = response.getLong("updatedAt");
        // Revision "none" demands zero bytes, zero updatedAt and an empty digest; any other
        // revision needs a 64-char hex digest. updatedAt may be at most 300000 ms (5 min) ahead
        // and size at most 8 MiB.
        if(!revision.matches("none|[a-f0-9]{32}") || bytes < 0L || bytes > 8388608L
            || updatedAt < 0L || updatedAt > System.currentTimeMillis() + 300000L
            || (revision.equals("none") ? (bytes != 0L || updatedAt != 0L || !digest.isEmpty()) : !digest.matches("[a-f0-9]{64}"))) {
            throw new AuthException("server");
        }
        // Only these four fields are kept, so any extra server fields are not stored.
        return new JSONObject().put("revision", revision).put("sha256", digest)
            .put("bytes", bytes).put("updatedAt", updatedAt);
    }

    /** The loaded backup of a progress answer, checked against its metadata. */
    static String checkedBackup(JSONObject response, JSONObject meta) throws Exception {
        String backup = response.getString("backup");
        byte[] body = backup.getBytes(StandardCharsets.UTF_8);
        // Byte length and SHA-256 must both match the metadata; a 10-byte backup against meta
        // bytes 11 fails as "cloud_invalid".
        if(body.length != meta.getLong("bytes") || !AccountManager.sha256Hex(body).equals(meta.getString("sha256"))) throw new AuthException("cloud_invalid");
        new JSONObject(backup);
        return backup;
    }
}
