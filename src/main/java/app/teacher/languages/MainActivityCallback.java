/*
 * Listener for state changes that keeps a reference to its MainActivity.
 */
package app.teacher.languages;

public final class MainActivityCallback implements StateChangeListener {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
