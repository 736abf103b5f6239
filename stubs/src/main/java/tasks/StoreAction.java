// Stand-in for the event-transport store action; compile-only, never built by the app.
package tasks;

public final class StoreAction {
    public StoreAction(int kind, store.LocalStore store) {}
}
