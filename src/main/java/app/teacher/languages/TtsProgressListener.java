/*
 * Forwards text-to-speech progress callbacks to MainActivity.speechEvent as the utterance id, a
 * state word and a reason, which is empty except on errors.
 */
package app.teacher.languages;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public TtsProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onStart(String utteranceId) {
        this.activity.speechEvent(utteranceId, "started", "");
    }

    /**
     * The interrupted flag is not passed on, so a stop reports "stopped" either way.
     */
    public final void onStop(String utteranceId, boolean interrupted) {
        this.activity.speechEvent(utteranceId, "stopped", "");
    }

    public final void onDone(String utteranceId) {
        this.activity.speechEvent(utteranceId, "done", "");
    }

    public final void onError(String utteranceId) {
        this.activity.speechEvent(utteranceId, "error", "failed");
    }

    public final void onError(String utteranceId, int errorCode) {
        // Only code -9 is told apart, as "missing"; any other code, and the code-less overload,
        // give "failed".
        String reason = errorCode == -9 ? "missing" : "failed";
        this.activity.speechEvent(utteranceId, "error", reason);
    }
}
