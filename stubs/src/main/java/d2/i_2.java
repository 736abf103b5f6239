// Stand-in for the ad SDK's logger; compile-only, the app keeps ads off.
package d2;

public final class i_2 {
    public static void a(String message) {}

    public static void g(String message, Throwable error) {}

    public static void i(String message, Throwable error) {}
}
