// Stand-in for the ad SDK's logger; compile-only, the app keeps ads off.
package d2;

public final class AdLog {
    public static void warn(String message, Throwable error) {}

    public static void info(String message) {}
}
