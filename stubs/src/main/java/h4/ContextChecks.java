// Stand-in for a library null-check helper; compile-only, never called by the app.
package h4;

public final class ContextChecks {
    public static void requireNotNull(String name, Object value) {}
}
