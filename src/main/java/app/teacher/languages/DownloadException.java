package app.teacher.languages;

import java.io.IOException;

/**
 * Thrown when the cache lacks room for an update download; reported as "space".
 */
public final class DownloadException extends IOException {
    public DownloadException() {
        super("space");
    }
}
