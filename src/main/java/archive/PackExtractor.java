package archive;

import app.teacher.languages.ExtractedPack;
import app.teacher.languages.LanguagePackInstaller2;
import app.teacher.languages.LimitedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a voice-pack zip into a staging directory: manifest.json is returned as text, clips are written as files.
 */
public final class PackExtractor {
    private PackExtractor() {}

    /**
     * Only manifest.json and <64 hex>.ogg at the root are accepted, each once, and no directories,
     * so count equals clips + 1 only when nothing unlisted is present. The compressed archive is
     * capped at 128 MiB by LimitedInputStream; the manifest and each clip at 2 MiB.
     */
    public static ExtractedPack extract(InputStream input, File staging) throws IOException {
        ZipInputStream zip = new ZipInputStream(new LimitedInputStream(new BufferedInputStream(input)));
        String manifest = null;
        int count = 0;
        HashSet<String> names = new HashSet<>();
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName().replace('\\', '/');
            // 600 clips plus the manifest is the most a pack can hold.
            if (entry.isDirectory() || !names.add(name) || ++count > 601) throw new SecurityException("entry");
            if ("manifest.json".equals(name)) {
                manifest = new String(LanguagePackInstaller2.readLimited(zip, 2 * 1024 * 1024), StandardCharsets.UTF_8);
            } else if (name.matches("[0-9a-f]{64}\\.ogg")) {
                try (FileOutputStream out = new FileOutputStream(new File(staging, name))) {
                    byte[] buffer = new byte[65536];
                    long written = 0;
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        written += read;
                        if (written > 2L * 1024 * 1024) throw new SecurityException("clip");
                        out.write(buffer, 0, read);
                    }
                    out.getFD().sync();
                }
            } else {
                throw new SecurityException("entry");
            }
        }
        return new ExtractedPack(manifest, count);
    }
}
