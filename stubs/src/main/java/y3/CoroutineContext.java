// Stand-in for a library coroutine-context interface; compile-only, never used by the app.
package y3;

public interface CoroutineContext {
    Object g(Object initial, ContextFolder folder);
}
