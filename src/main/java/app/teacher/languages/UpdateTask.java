package app.teacher.languages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import util.IoHelper;

/**
 * Update job run on UpdateManager's worker: kind 1 downloads the offered APK, kind 2 installs the cached one.
 */
public final class UpdateTask implements Runnable {
    public final UpdateManager manager;
    public final int kind;

    public UpdateTask(UpdateManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        UpdateManager u = manager;
        try {
            switch (kind) {
                case 1:
                    u.downloadUpdate(UpdateManager.parseManifestUrl(u.prefs.getString("url", "")));
                    break;
                case 2:
                    install(u);
                    break;
            }
        } catch (Exception e) {
            u.error = u.classifyError(e, true);
            u.phase = u.cancelled ? "idle" : "failed";
        } finally {
            // The caller took busy before queueing this task.
            u.busy.set(false);
            u.pushState();
        }
    }

    /**
     * The cached APK is verified again right before it is handed over. Without the install
     * permission the user is sent to its settings screen; otherwise the APK goes to the system
     * installer through a PackageInstaller session, which owns it until InstallResultReceiver
     * hears the outcome.
     */
    private static void install(UpdateManager u) throws Exception {
        JSONObject current = u.offer;
        if (current == null || current.optLong("versionCode") <= u.getInstalledVersionCode()) { u.phase = "current"; return; }
        if (!u.isVerifiedCached(current)) { u.phase = "available"; return; }
        File apk = u.cachedApkFile();
        try {
            u.verifyApk(apk, current);
            u.throwIfCancelled();
        } catch (Exception e) {
            // As in downloadUpdate, a failed re-check drops the stored identity unless cancelled.
            if (!u.cancelled) u.prefs.edit().remove("verifiedApk").apply();
            throw e;
        }
        MainActivity activity = u.activity;
        PackageManager packageManager = activity.getPackageManager();
        if (!packageManager.canRequestPackageInstalls()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.runOnUiThread(() -> activity.startActivity(settings));
            u.phase = "permission";
            return;
        }
        PackageInstaller installer = packageManager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        PackageInstaller.Session session = installer.openSession(installer.createSession(params));
        InstallResultReceiver receiver = new InstallResultReceiver(u);
        try {
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("teacher-update.apk", 0, apk.length())) {
                IoHelper.copy(in, out, apk.length(), () -> u.cancelled || u.closed, new NoOpProgressListener());
                session.fsync(out);
            }
            u.throwIfCancelled();
            String action = activity.getPackageName() + ".UPDATE_STATUS";
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(receiver, new IntentFilter(action));
            // installing is set before commit, so an early outcome cannot be overwritten.
            u.installing = true;
            PendingIntent status = PendingIntent.getBroadcast(activity, 0, new Intent(action).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(status.getIntentSender());
            u.phase = "installer";
        } catch (Exception e) {
            session.abandon();
            if (u.installing) { u.installing = false; activity.unregisterReceiver(receiver); }
            throw e;
        } finally {
            session.close();
        }
    }
}
