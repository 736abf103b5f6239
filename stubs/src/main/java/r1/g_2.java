// Stand-in for the ad SDK's ad size; compile-only, the app keeps ads off.
package r1;

public final class g_2 {
    public static final g_2 k = new g_2(320, 50);
    public boolean d;

    public g_2(int width, int height) {}
}
