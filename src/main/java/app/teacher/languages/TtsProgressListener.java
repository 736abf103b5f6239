package app.teacher.languages;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public TtsProgressListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onStart(String str) {
        this.activity.speechEvent(str, "started", "");
    }

    /**
     * This reports "stopped" whether or not the utterance was interrupted mid-speech.
     */
    public final void onStop(String str, boolean z) {
        this.activity.speechEvent(str, "stopped", "");
    }

    public final void onDone(String str) {
        this.activity.speechEvent(str, "done", "");
    }

    public final void onError(String str) {
        this.activity.speechEvent(str, "error", "failed");
    }

    public final void onError(String str, int i) {
        MainActivity mainActivity = this.activity;
        // -9 reports "missing". Any other code, and the single-argument onError, report "failed".
        String reason = i == -9 ? "missing" : "failed";
        mainActivity.speechEvent(str, "error", reason);
    }
}
