/*
 * Holds a WebView permission request until the app decides. It grants only audio capture, and only
 * when accepted and when the access check's target activity has an active account.
 */
package app.teacher.languages;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public final class WebPermissionClient extends WebChromeClient {
    public final MainActivity activity;
    public final SwitchBooleanSupplier accessCheck;
    public PermissionRequest pendingRequest;
    public WebPermissionClient(MainActivity activity, SwitchBooleanSupplier accessCheck) { this.activity=activity; this.accessCheck=accessCheck; }
    /**
     * Handling is posted to the UI thread as a BackgroundTask with selector 5.
     */
    @Override public void onPermissionRequest(final PermissionRequest request) { activity.runOnUiThread(new BackgroundTask(this,5,request)); }
    @Override public void onPermissionRequestCanceled(PermissionRequest request) { if(pendingRequest==request) pendingRequest=null; }
    /**
     * The pending request is cleared first, so each request is answered at most once.
     */
    public void respondToRequest(boolean accepted) { PermissionRequest request=pendingRequest; pendingRequest=null; if(request==null) return; if(accepted && ((MainActivity)accessCheck.target).hasActiveAccount()) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else request.deny(); }
}
