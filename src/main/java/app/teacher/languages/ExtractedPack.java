package app.teacher.languages;

/**
 * What PackExtractor found in a voice-pack zip: the manifest text (null if absent) and the entry count.
 */
public final class ExtractedPack {
    public final String manifest;
    public final int count;

    public ExtractedPack(String manifest, int count) {
        this.manifest = manifest;
        this.count = count;
    }
}
