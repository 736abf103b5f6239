/*
 * Handles the accept click of a dialog. It marks acceptance in a shared flag and in the activity's
 * private preferences under a key built from the code, closes the dialog, and counts down the
 * latch so whatever awaits it can proceed.
 */
package app.teacher.languages;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OpenRailAcceptListener implements View.OnClickListener {
    public final AtomicBoolean accepted;
    public final String code;
    public final CountDownLatch latch;
    public final AlertDialog dialog;
    public final LanguagePackInstaller2 installer;

    public OpenRailAcceptListener(LanguagePackInstaller2 installer,AtomicBoolean accepted,String code,AlertDialog dialog,CountDownLatch latch) {
        this.installer=installer;
        this.accepted=accepted;
        this.code=code;
        this.dialog=dialog;
        this.latch=latch;
    }

    @Override
    public final void onClick(View view) {
        // The flag is set before countDown, so a thread that returns from await sees it true.
        accepted.set(true);
        installer.activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("openrail-m-" + code, true).apply();
        dialog.dismiss();
        latch.countDown();
    }
}
