/*
 * Delivers a result string to the page's JavaScript, chosen by kind: 0 calls
 * TeacherAIConversationResult, any other kind TeacherAccountSyncResult. Each call passes account
 * id, request id and result, and happens only when the web view exists and both the active account
 * and the account manager still name the expected account.
 */
package app.teacher.languages;

import org.json.JSONObject;

public final class WebResultTask implements Runnable {
    public final int kind;
    public final WebAppBridge host;
    public final String accountId;
    public final String conversationId;
    public final String resultText;

    public WebResultTask(WebAppBridge host, String accountId, String conversationId, String resultText, int kind) {
        this.kind = kind;
        this.host = host;
        this.accountId = accountId;
        this.conversationId = conversationId;
        this.resultText = resultText;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            MainActivity activity = host.activity;
            String expectedAccount = accountId;
            String requestId = conversationId;
            String result = resultText;
            // Holding the accounts lock keeps the account checks and the page call together, so a
            // switch cannot slip between them.
            synchronized (activity.accounts) {
                if(activity.web == null || !expectedAccount.equals(activity.activeAccount) || !expectedAccount.equals(activity.accounts.accountId())) break;
                // JSONObject.quote turns each value into a JavaScript string literal, and the page
                // function is called only if it is defined.
                activity.web.evaluateJavascript("window.TeacherAIConversationResult && window.TeacherAIConversationResult(" + JSONObject.quote(expectedAccount) + "," + JSONObject.quote(requestId) + "," + JSONObject.quote(result) + ")", null);
            }
            break;
        }
        default: {
            MainActivity activity = host.activity;
            String expectedAccount = accountId;
            String requestId = conversationId;
            String result = resultText;
            synchronized (activity.accounts) {
                // The same account checks apply here, so a sync result for another account is
                // dropped.
                if(activity.web == null || !expectedAccount.equals(activity.activeAccount) || !expectedAccount.equals(activity.accounts.accountId())) break;
                activity.web.evaluateJavascript("window.TeacherAccountSyncResult && window.TeacherAccountSyncResult(" + JSONObject.quote(expectedAccount) + "," + JSONObject.quote(requestId) + "," + JSONObject.quote(result) + ")", null);
            }
            break;
        }
        }
    }
}
