/*
 * Runs one MainActivity step by kind: 0 handles an account change, any other kind stops recording.
 */
package app.teacher.languages;

public final class MainActivityActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityActionTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void run() {
        switch (kind) {
        case 0:
            activity.onAccountChangedNow();
            break;
        default:
            activity.stopRecordingFromTask();
            break;
        }
    }
}
