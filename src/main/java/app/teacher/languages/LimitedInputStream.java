/*
 * Counts each byte delivered by either read method in bytesRead and throws SecurityException once
 * the total passes the cap, so an oversized archive fails part way through.
 */
package app.teacher.languages;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Caps the number of bytes that can be read from the wrapped archive stream at 128 MiB.
public final class LimitedInputStream extends FilterInputStream {
    public long bytesRead;

    public LimitedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public final int read() throws IOException {
        int value = in.read();
        if (value != -1 && ++bytesRead > 134217728L) {
            throw new SecurityException("archive");
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // The request is clipped to one byte beyond the remaining allowance, so a stream with data
        // left trips the check. With bytesRead at 134217728, an 8192-byte read asks for 1 byte; if
        // it arrives, the total becomes 134217729 and throws.
        int count = in.read(buffer, offset, (int)Math.min(length, 134217729L - bytesRead));
        if (count > 0 && (bytesRead += count) > 134217728L) {
            throw new SecurityException("archive");
        }
        return count;
    }
}
