// Stand-in for a library task wrapper; compile-only, never built by the app.
package e1;

public final class ConsentTaskRunnable {
    public ConsentTaskRunnable(int kind, n4.CallbackFunction callback) {}
}
