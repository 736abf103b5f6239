// Stand-in for the ad SDK's debug-log level; compile-only, the app keeps ads off.
package c2;

public final class AdDebugLogger {
    public static int level;
}
