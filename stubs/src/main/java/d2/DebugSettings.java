// Stand-in for the ad SDK's debug-logging settings; compile-only, the app keeps ads off.
package d2;

public final class DebugSettings {
    public static final Object lock = new Object();
    public static boolean enabled;
}
