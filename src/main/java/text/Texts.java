package text;

/**
 * Text helpers.
 */
public final class Texts {
    private Texts() {}

    /**
     * The first n chars of s, or all of s when it is shorter.
     */
    public static String truncate(String s, int n) {
        return s.substring(0, Math.min(n, s.length()));
    }
}
