package app.teacher.languages;

/**
 * Turns the cumulative bytes of one part into the model's percentage over all transfer bytes.
 */
public final class DownloadProgressListener implements ProgressListener {
    public final ModelStore store;
    public final long done;
    public final long total;

    public DownloadProgressListener(ModelStore store, long done, long total) {
        this.store = store;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void onProgress(long value) {
        // value counts the bytes of this part so far; done holds those of earlier parts. Only a
        // changed percentage is pushed to the page.
        int percent = (int) Math.min(100, 100 * (done + value) / total);
        if (percent != store.percent) {
            store.percent = percent;
            store.pushStatus();
        }
    }
}
