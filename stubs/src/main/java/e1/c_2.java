// Stand-in for the event-transport backend that decorates events; compile-only, never built by the app.
package e1;

public class c_2 extends h1.e_2 {
    public g1.h_2 a(g1.h_2 event) { return event; }
}
