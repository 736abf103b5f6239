package app.teacher.languages;

import android.os.Bundle;
import android.speech.RecognitionListener;

import java.util.ArrayList;

public final class SpeechResultListener implements RecognitionListener {
    public final SpeechController owner;

    public final int sessionId;

    public final String language;

    public SpeechResultListener(SpeechController translationSpeech, int i, String str) {
        this.owner = translationSpeech;
        this.sessionId = i;
        this.language = str;
    }

    /**
     * Callbacks from an earlier session, or after the recognizer is cleared, are ignored, so late
     * events cannot report into a newer session.
     */
    public final boolean isActiveSession() {
        return this.sessionId == this.owner.listenSession && this.owner.activeRecognizer != null;
    }

    public final void onBeginningOfSpeech() {
    }

    public final void onBufferReceived(byte[] bArr) {
    }

    public final void onEndOfSpeech() {
        if (isActiveSession()) {
            this.owner.report(this.language, "processing", "", "");
        }
    }

    public final void onError(int i) {
        if (isActiveSession()) {
            String str;
            SpeechController translationSpeech = this.owner;
            // Listening is cancelled before the error is reported. Codes not listed below report
            // "recognition".
            translationSpeech.cancelListening();
            if (i == 6) {
                str = "silence";
            } else if (i == 7) {
                str = "no-match";
            } else if (i == 9) {
                str = "permission";
            } else if (i == 12 || i == 13) {
                str = "language";
            } else if (i == 8 || i == 3) {
                str = "microphone";
            } else if (i == 2 || i == 1) {
                str = "network";
            } else {
                str = "recognition";
            }
            translationSpeech.report(this.language, "error", "", str);
        }
    }

    public final void onEvent(int i, Bundle bundle) {
    }

    public final void onPartialResults(Bundle bundle) {
        if (isActiveSession()) {
            String extractTopResult = extractTopResult(bundle);
            // Partial results over 2000 characters are dropped without any report.
            if (extractTopResult.length() <= 2000) {
                this.owner.report(this.language, "partial", extractTopResult, "");
            }
        }
    }

    public final void onReadyForSpeech(Bundle bundle) {
        if (isActiveSession()) {
            this.owner.report(this.language, "ready", "", "");
        }
    }

    public final void onResults(Bundle bundle) {
        if (isActiveSession()) {
            String extractTopResult = extractTopResult(bundle);
            SpeechController translationSpeech = this.owner;
            // The session ends before reporting. Results over 2000 characters become a "length"
            // error, and blank ones become "no-match".
            translationSpeech.cancelListening();
            String str = "error";
            if (extractTopResult.length() > 2000) {
                translationSpeech.report(this.language, str, "", "length");
            } else if (extractTopResult.trim().isEmpty()) {
                translationSpeech.report(this.language, str, "", "no-match");
            } else {
                translationSpeech.report(this.language, "final", extractTopResult, "");
            }
        }
    }

    public final void onRmsChanged(float f) {
    }

    /**
     * Returns "" for a null bundle, a missing or empty list, or a null first entry, so callers can
     * use length() without null checks.
     */
    public static String extractTopResult(Bundle bundle) {
        ArrayList<String> stringArrayList;
        if (bundle == null) {
            stringArrayList = null;
        } else {
            stringArrayList = bundle.getStringArrayList("results_recognition");
        }
        return (stringArrayList == null || stringArrayList.isEmpty() || stringArrayList.get(0) == null) ? "" : stringArrayList.get(0);
    }
}
