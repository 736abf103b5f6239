package app.teacher.languages;

import android.net.Uri;

/**
 * Reads a picked document on the io thread: kind 0 a saved state to import, kind 1 a personal
 * text or subtitles.
 */
public final class NavigationTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Uri uri;

    public NavigationTask(MainActivity activity, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override public void run() {
        if (kind == 0) activity.onImportFilePicked(uri);
        else activity.onPersonalTextPicked(uri);
    }
}
