// Stand-in for the ad SDK's ad request; compile-only, the app keeps ads off.
package r1;

public final class f_2 {
    public f_2(e_2 builder) {}
}
