package util;

import app.teacher.languages.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Cancellable copy of exactly the expected number of bytes, and the cancel check it uses.
 */
public final class IoHelper {
    private IoHelper() {}

    /**
     * Checks for a cancel before and after each read and reports the running total. Fails once
     * more than expected bytes arrive, or when the stream ends short of expected.
     */
    public static void copy(InputStream in, OutputStream out, long expected, BooleanSupplier cancelled, ProgressListener progress) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        while (true) {
            ensureNotCancelled(cancelled);
            int read = in.read(buffer);
            ensureNotCancelled(cancelled);
            if (read < 0) break;
            total += read;
            if (total > expected) throw new IOException("size");
            out.write(buffer, 0, read);
            progress.onProgress(total);
        }
        if (total != expected) throw new IOException("size");
        out.flush();
    }

    public static void ensureNotCancelled(BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean()) throw new InterruptedIOException("cancelled");
    }
}
