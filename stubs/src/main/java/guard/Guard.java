// Stand-in for the event-transport synchronization guard; compile-only, never built by the app.
package guard;

public interface Guard {}
