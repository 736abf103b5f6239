/*
 * Wires the consent dialog once it appears: the accept button starts disabled, turns on only while
 * the checkbox is checked, and on click passes the shared accepted flag, code, dialog and latch to
 * an OpenRailAcceptListener.
 */
package app.teacher.languages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConsentDialogListener implements DialogInterface.OnShowListener {
    public final LanguagePackInstaller2 handler;
    public final AlertDialog dialog;
    public final CheckBox checkBox;
    public final AtomicBoolean accepted;
    public final String code;
    public final CountDownLatch latch;

    public ConsentDialogListener(LanguagePackInstaller2 handler, AlertDialog dialog, CheckBox checkBox, AtomicBoolean accepted, String code, CountDownLatch latch) {
        this.handler = handler;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.accepted = accepted;
        this.code = code;
        this.latch = latch;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // An AlertDialog's buttons can only be fetched after the dialog is shown, which is why
        // this wiring runs in onShow.
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        accept.setEnabled(false);
        checkBox.setOnCheckedChangeListener(new ButtonEnabler(accept));
        // Setting the listener on the button itself replaces the dialog's default click handling,
        // so pressing accept does not dismiss the dialog by itself.
        accept.setOnClickListener(new OpenRailAcceptListener(handler, accepted, code, dialog, latch));
    }
}
