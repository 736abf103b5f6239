package app.teacher.languages;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the OpenRAIL-M license dialog on the UI thread; the answer reaches the installer through the latch.
 */
public final class LicenseConsentPrompt implements Runnable {
    public final LanguagePackInstaller2 installer;
    public final String body, title, licenseText, agree, cancel;
    public final CountDownLatch latch;
    public final AtomicBoolean accepted;
    public final String fingerprint;

    public LicenseConsentPrompt(LanguagePackInstaller2 installer, String body, String title, String licenseText,
            String agree, String cancel, CountDownLatch latch, AtomicBoolean accepted, String fingerprint) {
        this.installer = installer;
        this.body = body;
        this.title = title;
        this.licenseText = licenseText;
        this.agree = agree;
        this.cancel = cancel;
        this.latch = latch;
        this.accepted = accepted;
        this.fingerprint = fingerprint;
    }

    @Override
    public final void run() {
        MainActivity activity = installer.activity;
        try {
            // No dialog can be shown on a closing activity; the installer is released at once and
            // accepted stays false.
            if (activity.isFinishing() || activity.isDestroyed()) { latch.countDown(); return; }
            int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
            // The license text scrolls above the checkbox, which stays visible below it.
            TextView text = new TextView(activity);
            text.setText(licenseText);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(text);
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setText(body);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding / 2, padding, 0);
            layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            layout.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The accept button gets its real listener in ConsentDialogListener once it exists.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(layout)
                    .setPositiveButton(agree, null)
                    .setNegativeButton(cancel, new CountDownClickListener(latch))
                    .setOnCancelListener(new CancelLatchListener(latch))
                    .create();
            dialog.setOnShowListener(new ConsentDialogListener(installer, dialog, checkBox, accepted, fingerprint, latch));
            dialog.show();
        } catch (RuntimeException e) {
            latch.countDown();
        }
    }
}
