// Stand-in for the event-transport event; compile-only, never built by the app.
package g1;

public class h_2 {}
