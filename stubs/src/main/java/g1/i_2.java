// Stand-in for the event-transport context; compile-only, never built by the app.
package g1;

public final class i_2 {
    public String a;
}
