// Stand-in for the event-transport work scheduler; compile-only, never built by the app.
package o1;

public class c_2 {}
