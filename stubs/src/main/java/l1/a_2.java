// Stand-in for the event-transport scheduling task; compile-only, never built by the app.
package l1;

public final class a_2 implements Runnable {
    public a_2(int kind, b_2 scheduler, g1.i_2 context, g1.h_2 event) {}

    @Override public void run() {}
}
