// Stand-in for the ad SDK's full-screen content callback wrapper; compile-only, the app keeps ads off.
package y1;

public final class s_2 {
    public s_2(Object listener) {}
}
