// Stand-in for the ad SDK's ad-request builder; compile-only, the app keeps ads off.
package r1;

public final class e_2 {
    public e_2(int kind) {}
}
