// Stand-in for the event-transport context; compile-only, never built by the app.
package work;

public class WorkContext {}
