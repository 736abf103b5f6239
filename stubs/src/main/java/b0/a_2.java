// Stand-in for a library callback holder; compile-only, never built by the app.
package b0;

public final class a_2 {
    public a_2 b;

    public void d(int code, Object value) {}
}
