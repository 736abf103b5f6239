// Stand-in for the event-transport retry action; compile-only, never built by the app.
package retry;

public final class RetryTask {
    public RetryTask(com.google.android.gms.internal.consent_sdk.c_2 uploader, work.WorkContext context, int attempt) {}
}
