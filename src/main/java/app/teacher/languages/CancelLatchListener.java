/*
 * Counts down the shared latch when the dialog is cancelled, such as by back press or an outside
 * touch, releasing any thread blocked in await.
 */
package app.teacher.languages;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class CancelLatchListener implements android.content.DialogInterface.OnCancelListener {
    public final CountDownLatch latch;

    public CancelLatchListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        latch.countDown();
    }
}
