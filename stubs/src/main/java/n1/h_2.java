// Stand-in for the event-transport job-info scheduler; compile-only, never built by the app.
package n1;

public class h_2 extends o1.c_2 {
    public void g(l1.a_2 task) {}
}
