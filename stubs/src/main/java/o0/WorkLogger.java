// Stand-in for the work library's logger; compile-only, never built by the app.
package o0;

public class WorkLogger {
    public static WorkLogger get() { return new WorkLogger(); }

    public void warning(String tag, String message) {}
}
