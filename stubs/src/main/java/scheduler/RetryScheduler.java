// Stand-in for the event-transport work scheduler; compile-only, never built by the app.
package scheduler;

public class RetryScheduler {
    public void schedule(work.WorkContext context, int attempt, boolean force) {}
}
