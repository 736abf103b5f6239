/*
 * Progress listener that discards every value, as for gunzip copies.
 */
package app.teacher.languages;

public final class NoOpProgressListener implements ProgressListener {
    @Override
    public void onProgress(long value) {
        // No-op.
    }
}
