package files;

import app.teacher.languages.LanguagePackInstaller2;
import app.teacher.languages.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * File helpers for translation-model parts: part-name checks, hashing, decoding and capped copies.
 */
public final class ModelPartFiles {
    private ModelPartFiles() {}

    /**
     * A part id names one file inside the model directory: letters only, never the complete
     * marker, and it must stay inside the directory. Anything else fails as verification.
     */
    public static void ensurePart(File modelDir, String partId) throws IOException {
        if (partId == null || !partId.matches("[A-Za-z]+") || "complete".equals(partId)) throw new SecurityException("part");
        if (!new File(modelDir, partId).getCanonicalPath().startsWith(modelDir.getCanonicalPath() + File.separator)) throw new SecurityException("part");
    }

    // False, never an exception, for a missing file, a wrong length or a different SHA-256.
    public static boolean verifyHash(File file, long size, String sha256Hex) {
        try {
            return file.isFile() && file.length() == size && LanguagePackInstaller2.sha256Hex(file).equalsIgnoreCase(sha256Hex);
        } catch (Exception e) {
            return false;
        }
    }

    // Identity bodies pass through and gzip bodies are unwrapped; any other encoding fails.
    public static InputStream decodeStream(InputStream body, String contentEncoding) throws IOException {
        if (contentEncoding == null || contentEncoding.isEmpty() || "identity".equalsIgnoreCase(contentEncoding)) return body;
        if ("gzip".equalsIgnoreCase(contentEncoding)) return new GZIPInputStream(body);
        throw new IOException("encoding");
    }

    /**
     * Writes the stream to target, checking the gate before and after each read. More than
     * maxBytes fails as verification; progress receives the running total.
     */
    public static void copyTo(InputStream in, File target, long maxBytes, BooleanSupplier gate, ProgressListener progress) throws IOException {
        try (FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            while (true) {
                if (gate.getAsBoolean()) throw new IOException("cancelled");
                int read = in.read(buffer);
                if (gate.getAsBoolean()) throw new IOException("cancelled");
                if (read < 0) break;
                total += read;
                if (total > maxBytes) throw new SecurityException("size");
                out.write(buffer, 0, read);
                progress.onProgress(total);
            }
            out.getFD().sync();
        }
    }
}
