// Stand-in for the event-transport event store; compile-only, never built by the app.
package store;

public class LocalStore {}
