// Stand-in for the ad SDK's initialization task; compile-only, the app keeps ads off.
package y1;

public final class g2_2 implements Runnable {
    public g2_2(h2_2 settings, int kind) {}

    @Override public void run() {}
}
