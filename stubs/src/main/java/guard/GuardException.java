// Stand-in for the event-transport guard failure; compile-only, never built by the app.
package guard;

public class GuardException extends Exception {}
