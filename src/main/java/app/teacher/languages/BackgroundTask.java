/*
 * Runs one of several background jobs, chosen by an integer kind, against a target object and an
 * argument that are cast to the types that kind expects. It can end a server session, install a
 * language, level, neural or voice pack from a stream the caller supplies, or download one over
 * HTTPS first. It can also answer a WebView microphone request or finish a scheduler job. The
 * install and download branches share one pattern: failures become a short error text on the
 * target, and a finally block clears the target's busy flag and pushes a status update whether the
 * job succeeded or not.
 */
package app.teacher.languages;

import android.Manifest;
import android.app.job.JobParameters;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class BackgroundTask implements Runnable {
    /**
     * Values 0 to 9 select a branch; any other value falls through to the default branch, so a
     * wrong kind with a wrong target fails with a ClassCastException rather than being ignored.
     */
    public final int kind;
    public final Object target;
    public final Object argument;
    public BackgroundTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    @Override public void run() {
        switch (kind) {
            case 0: {
                AccountManager account = (AccountManager) target;
                String token = (String) argument;
                // Any exception from the DELETE is swallowed, so the caller gets no signal that
                // the session may still be open on the server.
                try { account.request("DELETE", "/v1/session", null, token); }
                catch (Exception ignored) {}
                break;
            }
            case 1: {
                LanguagePackInstaller installer = (LanguagePackInstaller) target;
                String raw = (String) argument;
                // The outer finally always clears busy and notifies, even when the URL is rejected
                // before any connection is opened.
                try {
                    URL url = new URL(raw);
                    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !url.getPath().matches("/[A-Za-z0-9_./-]{1,300}\\.teacherlevel")) throw new SecurityException("url");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    // The live connection is published on the installer only while the download
                    // runs; the inner finally resets it to null after disconnecting.
                    installer.connection = connection;
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // With redirects off, a 3xx reply reaches the status check as a non-200 code
                    // and is rejected as a download error instead of being followed.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/json");
                    int status = connection.getResponseCode();
                    int length = connection.getContentLength();
                    try {
                        // getContentLength returns -1 when the server sends no length, which
                        // passes this check. Only a declared size above 4,194,304 bytes, such as
                        // 5,000,000, is refused before reading.
                        if (status != 200 || length > 4 * 1024 * 1024) throw new IOException("http");
                        try (InputStream in = connection.getInputStream()) { installer.install(in); }
                    } finally { connection.disconnect(); installer.connection = null; }
                } catch (Exception error) {
                    // A SecurityException, from the URL check or raised by install, maps to
                    // "verification"; any other failure, including the "http" rejection, maps to
                    // "download".
                    installer.lastError = error instanceof SecurityException ? "verification" : "download";
                } finally { installer.busy = false; installer.notifyStatus(); }
                break;
            }
            case 2: {
                LanguagePackInstaller installer = (LanguagePackInstaller) target;
                // Try-with-resources closes the caller's stream after install, even when install
                // throws; failures other than SecurityException are reported as "read".
                try (InputStream in = (InputStream) argument) { installer.install(in); }
                catch (Exception error) { installer.lastError = error instanceof SecurityException ? "verification" : "read"; }
                finally { installer.busy = false; installer.notifyStatus(); }
                break;
            }
            case 3: {
                LanguagePackManager packs = (LanguagePackManager) target;
                try (InputStream in = (InputStream) argument) { packs.install(in); }
                catch (Exception error) { packs.error = error instanceof SecurityException ? "verification" : "read"; }
                finally { packs.busy = false; packs.publishStatus(); }
                break;
            }
            case 4: {
                LanguagePackManager packs = (LanguagePackManager) target;
                String raw = (String) argument;
                try {
                    URL url = new URL(raw);
                    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !url.getPath().matches("/[A-Za-z0-9_./-]{1,300}\\.teacherpack")) throw new SecurityException("url");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    packs.connection = connection;
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/json");
                    int status = connection.getResponseCode();
                    int length = connection.getContentLength();
                    try {
                        // Same flow as the level download, but for .teacherpack paths with a
                        // 2,097,152-byte cap, and the error goes to the manager's error field.
                        if (status != 200 || length > 2 * 1024 * 1024) throw new IOException("http");
                        try (InputStream in = connection.getInputStream()) { packs.install(in); }
                    } finally { connection.disconnect(); packs.connection = null; }
                } catch (Exception error) {
                    packs.error = error instanceof SecurityException ? "verification" : "download";
                } finally { packs.busy = false; packs.publishStatus(); }
                break;
            }
            case 5: {
                WebPermissionClient permissions = (WebPermissionClient) target;
                PermissionRequest request = (PermissionRequest) argument;
                MainActivity activity = permissions.activity;
                // Only one request is held at a time: an older unanswered one is denied before the
                // new one is examined.
                if (permissions.pendingRequest != null) {
                    permissions.pendingRequest.deny();
                    permissions.pendingRequest = null;
                }
                String[] resources = request.getResources();
                // A request is granted only when the access check is true, the origin matches the
                // app-assets origin (a trailing slash is ignored), and exactly one resource, audio
                // capture, is asked for. Everything else is denied.
                if (permissions.accessCheck.getAsBoolean() && "https://appassets.androidplatform.net".equals(request.getOrigin().toString().replaceAll("/$", "")) && resources.length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])) {
                    // Kept as pending so the answer can be sent later. If RECORD_AUDIO is already
                    // granted, the request is answered at once; otherwise the runtime permission
                    // dialog is shown with request code 114, and the request stays pending until
                    // that result is handled.
                    permissions.pendingRequest = request;
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) permissions.respondToRequest(true);
                    else activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 114);
                } else request.deny();
                break;
            }
            case 6: {
                LanguagePackInstaller2 installer = (LanguagePackInstaller2) target;
                try (InputStream in = (InputStream) argument) { installer.install(in); }
                catch (Exception error) {
                    // a LanguageException leaves the error text empty
                    installer.error = error instanceof LanguageException ? "" : error instanceof SecurityException ? "verification" : "read";
                } finally { installer.busy = false; installer.notifyStatus(); }
                break;
            }
            case 7: {
                LanguagePackInstaller2 installer = (LanguagePackInstaller2) target;
                String raw = (String) argument;
                try {
                    URL url = new URL(raw);
                    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !url.getPath().matches("/[A-Za-z0-9_./-]{1,300}\\.teacherneural")) throw new SecurityException("url");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    installer.connection = connection;
                    connection.setConnectTimeout(15000);
                    // A 120-second read timeout, against 30 seconds for the smaller JSON
                    // downloads, matches the much larger archive allowed here.
                    connection.setReadTimeout(120000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/zip");
                    int status = connection.getResponseCode();
                    long length = connection.getContentLength();
                    try {
                        // The cap is 280 MiB, 293,601,280 bytes; an unknown length of -1 still
                        // passes.
                        if (status != 200 || length > 280L * 1024L * 1024L) throw new IOException("http");
                        try (InputStream in = connection.getInputStream()) { installer.install(in); }
                    } finally { connection.disconnect(); installer.connection = null; }
                } catch (Exception error) {
                    // a LanguageException leaves the error text empty
                    installer.error = error instanceof LanguageException ? "" : error instanceof SecurityException ? "verification" : "download";
                } finally { installer.busy = false; installer.notifyStatus(); }
                break;
            }
            case 8: {
                VoicePackManager packs = (VoicePackManager) target;
                try (InputStream in = (InputStream) argument) { packs.installPack(in); }
                catch (Exception error) { packs.lastError = error instanceof SecurityException ? "verification" : "read"; }
                finally { packs.busy = false; packs.pushStatus(); }
                break;
            }
            case 9: {
                VoicePackManager packs = (VoicePackManager) target;
                String raw = (String) argument;
                try {
                    URL url = new URL(raw);
                    // Voice packs use the .teachervoice extension, a 60-second read timeout and a
                    // 67,108,864-byte (64 MiB) cap, with errors stored in lastError.
                    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !url.getPath().matches("/[A-Za-z0-9_./-]{1,300}\\.teachervoice")) throw new SecurityException("url");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    packs.connection = connection;
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/zip");
                    int status = connection.getResponseCode();
                    long length = connection.getContentLength();
                    try {
                        if (status != 200 || length > 64L * 1024L * 1024L) throw new IOException("http");
                        try (InputStream in = connection.getInputStream()) { packs.installPack(in); }
                    } finally { connection.disconnect(); packs.connection = null; }
                } catch (Exception error) {
                    packs.lastError = error instanceof SecurityException ? "verification" : "download";
                } finally { packs.busy = false; packs.pushStatus(); }
                break;
            }
            default:
                JobInfoSchedulerService job = (JobInfoSchedulerService) target;
                JobParameters parameters = (JobParameters) argument;
                // Passing false tells the job scheduler that the job finished and should not be
                // rescheduled.
                job.jobFinished(parameters, false);
                break;
        }
    }
}
