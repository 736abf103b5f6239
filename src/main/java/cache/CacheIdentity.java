package cache;

/**
 * Identity string of a verified update APK, stored so a replaced or touched file no longer matches.
 */
public final class CacheIdentity {
    private CacheIdentity() {}

    // "" when the metadata is incomplete or the file is missing (lastModified 0).
    public static String compute(String packageName, long versionCode, long bytes, String sha256, long lastModified) {
        if (packageName == null || packageName.isEmpty() || sha256 == null || sha256.isEmpty()
                || versionCode <= 0 || bytes <= 0 || lastModified <= 0) return "";
        return packageName + ":" + versionCode + ":" + bytes + ":" + sha256 + ":" + lastModified;
    }
}
