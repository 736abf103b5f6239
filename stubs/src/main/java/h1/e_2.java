// Stand-in for the event-transport backend; compile-only, never built by the app.
package h1;

public class e_2 {}
