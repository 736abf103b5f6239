// Stand-in for a library coroutine-context folding step; compile-only, never used by the app.
package y3;

public final class ContextFolder {
    public ContextFolder(int kind) {}
}
