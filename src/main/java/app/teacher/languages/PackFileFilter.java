/*
 * Filters directory listings by file name: mode 0 accepts only level files such as B1.json, and
 * any other mode accepts two- or three-letter lowercase names such as en.json.
 */
package app.teacher.languages;

import java.io.File;
import java.io.FilenameFilter;

public final class PackFileFilter implements FilenameFilter {
    public final int mode;

    public PackFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File directory, String name) {
        switch (mode) {
            case 0:
            return name.matches("(A2|B1|B2|C1)\\.json");
            default:
            return name.matches("[a-z]{2,3}\\.json");
        }
    }
}
