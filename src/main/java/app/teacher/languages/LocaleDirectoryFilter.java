/*
 * Filters a directory listing down to subdirectories. Kind 0 accepts any directory; every other
 * kind accepts only directories named by two or three lowercase ASCII letters.
 */
package app.teacher.languages;

import java.io.File;
import java.io.FileFilter;

public final class LocaleDirectoryFilter implements FileFilter {
    public final int kind;

    public LocaleDirectoryFilter(int filterKind) { this.kind = filterKind; }

    @Override
    public final boolean accept(File file) {
        switch (this.kind) {
            case 0:
                return file.isDirectory();
            case 1:
                // For example "en" and "fra" pass, while "pt-BR", "EN" or "deu1" fail, since
                // matches() needs the whole name to fit.
                return file.isDirectory() && file.getName().matches("[a-z]{2,3}");
            case 2:
                return file.isDirectory() && file.getName().matches("[a-z]{2,3}");
            default:
                return file.isDirectory() && file.getName().matches("[a-z]{2,3}");
        }
    }
}
