/*
 * Runs one MainActivity call with two string arguments: kind 0 dispatches an event, any other kind
 * restores account progress.
 */
package app.teacher.languages;

public final class MainActivityCallTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String firstArg;
    public final String secondArg;

    /**
     * The two strings are passed through in order to whichever method kind selects.
     */
    public MainActivityCallTask(MainActivity activity, String firstArg, String secondArg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override public void run() {
        switch (kind) {
        case 0:
            activity.dispatchEvent(firstArg, secondArg);
            break;
        default:
            activity.restoreAccountProgressNow(firstArg, secondArg);
            break;
        }
    }
}
