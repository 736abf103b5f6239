// Stand-in for a library empty coroutine context; compile-only, never used by the app.
package y3;

public final class EmptyContext implements CoroutineContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override public Object g(Object initial, ContextFolder folder) { return initial; }
}
