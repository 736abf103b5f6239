// Stand-in for the work library's enqueue task; compile-only, never built by the app.
package y0;

public final class WorkEnqueueRunnable implements Runnable {
    public WorkEnqueueRunnable(p0.WorkEnqueueState state) {}

    @Override public void run() {}
}
