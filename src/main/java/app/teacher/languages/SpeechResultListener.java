/*
 * Turns speech recognizer callbacks into string reports on the owning SpeechController, each
 * tagged with the key given at construction. Every callback that reports first checks that its
 * session id still equals the controller's listenSession and that a recognizer is active, so
 * callbacks from an older session are dropped. Reports carry a state (ready, processing, partial,
 * final or error), the recognized text and a reason. Errors and final results call cancelListening
 * before they report.
 */
package app.teacher.languages;

import android.os.Bundle;
import android.speech.RecognitionListener;

import java.util.ArrayList;

public final class SpeechResultListener implements RecognitionListener {
    public final SpeechController owner;

    public final int sessionId;

    public final String key;

    public SpeechResultListener(SpeechController owner, int sessionId, String key) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.key = key;
    }

    /**
     * Both conditions must hold: a matching id with a null activeRecognizer still counts as
     * inactive.
     */
    public final boolean isActiveSession() {
        return this.sessionId == this.owner.listenSession && this.owner.activeRecognizer != null;
    }

    public final void onBeginningOfSpeech() {
    }

    public final void onBufferReceived(byte[] buffer) {
    }

    public final void onEndOfSpeech() {
        if (isActiveSession()) {
            this.owner.report(this.key, "processing", "", "");
        }
    }

    public final void onError(int error) {
        if (isActiveSession()) {
            String reason;
            this.owner.cancelListening();
            // Each listed error code maps to one reason word; any code not listed, such as 4,
            // reports "recognition".
            if (error == 6) {
                reason = "silence";
            } else if (error == 7) {
                reason = "no-match";
            } else if (error == 9) {
                reason = "permission";
            } else if (error == 12 || error == 13) {
                reason = "language";
            } else if (error == 8 || error == 3) {
                reason = "microphone";
            } else if (error == 2 || error == 1) {
                reason = "network";
            } else {
                reason = "recognition";
            }
            this.owner.report(this.key, "error", "", reason);
        }
    }

    public final void onEvent(int eventType, Bundle params) {
    }

    public final void onPartialResults(Bundle bundle) {
        if (isActiveSession()) {
            String topResult = extractTopResult(bundle);
            // Partial text over 2000 characters is dropped without a report, unlike onResults,
            // which turns it into a "length" error.
            if (topResult.length() <= 2000) {
                this.owner.report(this.key, "partial", topResult, "");
            }
        }
    }

    public final void onReadyForSpeech(Bundle bundle) {
        if (isActiveSession()) {
            this.owner.report(this.key, "ready", "", "");
        }
    }

    public final void onResults(Bundle bundle) {
        if (isActiveSession()) {
            String topResult = extractTopResult(bundle);
            this.owner.cancelListening();
            // Over-long text reports "length" before blankness is tested; empty or whitespace-only
            // text reports "no-match".
            if (topResult.length() > 2000) {
                this.owner.report(this.key, "error", "", "length");
            } else if (topResult.trim().isEmpty()) {
                this.owner.report(this.key, "error", "", "no-match");
            } else {
                this.owner.report(this.key, "final", topResult, "");
            }
        }
    }

    public final void onRmsChanged(float rmsdB) {
    }

    public static String extractTopResult(Bundle bundle) {
        ArrayList<String> results;
        if (bundle == null) {
            results = null;
        } else {
            results = bundle.getStringArrayList("results_recognition");
        }
        // Gives "" for a null bundle, a missing or empty result list, or a null first entry;
        // otherwise it gives the first entry.
        return (results == null || results.isEmpty() || results.get(0) == null) ? "" : results.get(0);
    }
}
