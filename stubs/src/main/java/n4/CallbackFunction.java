// Stand-in for a library function interface; compile-only, never used by the app.
package n4;

public interface CallbackFunction {}
