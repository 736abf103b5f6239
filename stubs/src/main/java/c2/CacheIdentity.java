// Stand-in for a library future adapter; compile-only, never called by the app.
package c2;

public final class CacheIdentity {
    public static k.Future toFuture(e1.ConsentTaskRunnable task) { return new k.Future(); }
}
