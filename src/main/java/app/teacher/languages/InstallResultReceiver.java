package app.teacher.languages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the update session's status: it starts the system confirmation, then clears installing once the outcome is known.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    public final UpdateManager manager;

    public InstallResultReceiver(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks the user to confirm; the final status arrives later.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) manager.activity.startActivity(confirm);
            return;
        }
        // Success replaces the process; any other outcome leaves the phase for onResume to settle.
        manager.installing = false;
        manager.activity.unregisterReceiver(this);
        manager.pushState();
    }
}
