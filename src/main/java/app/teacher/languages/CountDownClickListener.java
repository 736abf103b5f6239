/*
 * Counts down the shared latch on any dialog button press, whichever button it is, so a thread
 * blocked in await() can resume.
 */
package app.teacher.languages;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class CountDownClickListener implements DialogInterface.OnClickListener {
  public final CountDownLatch latch;

  public CountDownClickListener(final CountDownLatch latch) {
    this.latch = latch;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    this.latch.countDown();
  }
}
