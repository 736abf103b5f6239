package app.teacher.languages;

/**
 * Hands one account result to the page through WebResultTask: kind 0 is an AI conversation reply,
 * any other kind an account sync result.
 */
public final class ResultCallback {
    public final int kind;
    public final WebAppBridge bridge;
    public final String accountId;
    public final String requestId;

    public ResultCallback(WebAppBridge bridge, String accountId, String requestId, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.accountId = accountId;
        this.requestId = requestId;
    }

    public void onResult(String result) {
        bridge.activity.runOnUiThread(new WebResultTask(bridge, accountId, requestId, result, kind));
    }
}
