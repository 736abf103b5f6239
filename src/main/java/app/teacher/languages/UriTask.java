package app.teacher.languages;

import android.net.Uri;

/**
 * Reads or writes a picked document on the io thread: kind 0 imports a library book (first is
 * the request, second the account), kind 1 writes an export (first is the content, second the
 * message).
 */
public final class UriTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Uri uri;
    public final String first;
    public final String second;

    public UriTask(MainActivity activity, Uri uri, String first, String second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
        this.first = first;
        this.second = second;
    }

    @Override public void run() {
        if (kind == 0) activity.onLibraryFilePicked(uri, first, second);
        else activity.writeExportFile(uri, first, second);
    }
}
