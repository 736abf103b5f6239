// Stand-in for the event-transport store guard; compile-only, never built by the app.
package store;

public class StoreGuard implements guard.Guard {
    public Object runGuarded(Object action) throws guard.GuardException { return null; }
}
