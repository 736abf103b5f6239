/*
 * Tracks two speech recognizers, one starting and one actively listening, each with its own
 * timeout on a main-looper handler and its own session counter that every cancellation increments.
 * Cancelling removes the pending timeout and tears down the recognizer. report wraps an event as
 * JSON for the result consumer, and resolveLanguageTag maps a bare language code to a regional
 * tag.
 */
package app.teacher.languages;

import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.util.Locale;

import org.json.JSONObject;

public final class SpeechController {
    public final MainActivity activity;
    public final ResultConsumer resultConsumer;
    /**
     * Timeouts are posted here, so removeCallbacks on this same handler is what stops one from
     * firing after a cancel.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SpeechRecognizer activeRecognizer;
    public RecognizerTimeout listenTimeout;
    public int listenSession;
    public SpeechRecognizer startingRecognizer;
    public RecognizerTimeout startTimeout;
    public int session;

    public SpeechController(MainActivity activity, ResultConsumer resultConsumer) {
        this.activity = activity;
        this.resultConsumer = resultConsumer;
    }

    /**
     * Bumps session even when nothing is starting, so the counter changes on every call; destroy
     * failures are ignored so the field is still cleared.
     */
    public final void cancelStartup() {
        session++;
        if (startTimeout != null) {
            mainHandler.removeCallbacks(startTimeout);
        }
        startTimeout = null;
        if (startingRecognizer != null) {
            try {
                startingRecognizer.destroy();
            } catch (Exception ignored) {
            }
            startingRecognizer = null;
        }
    }

    public final void release() {
        cancelStartup();
    }

    /**
     * Builds one event with id, phase, text and error; any failure, including from the consumer,
     * is swallowed so reporting never throws to the caller.
     */
    public final void report(String id, String phase, String text, String error) {
        try {
            resultConsumer.accept(new JSONObject()
                    .put("id", id)
                    .put("phase", phase)
                    .put("text", text)
                    .put("error", error)
                    .toString());
        } catch (Exception ignored) {
        }
    }

    public final void cancelListening() {
        listenSession++;
        if (listenTimeout != null) {
            mainHandler.removeCallbacks(listenTimeout);
        }
        listenTimeout = null;
        // The field is cleared before cancel and destroy, so a call made while this one runs finds
        // no recognizer; each step is guarded separately, so a failing cancel still reaches
        // destroy.
        SpeechRecognizer recognizer = activeRecognizer;
        activeRecognizer = null;
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    public static String resolveLanguageTag(String requested) {
        for (String supported : new String[]{"ru-RU", "en-US", "fr-FR", "de-DE", "es-ES", "it-IT",
                "pt-BR", "zh-CN", "ja-JP", "ko-KR", "th-TH", "uk-UA", "af-ZA", "ar-SA",
                "az-AZ", "be-BY", "bg-BG", "bs-BA", "ca-ES", "cs-CZ", "da-DK", "el-GR",
                "et-EE", "fa-IR", "fi-FI", "he-IL", "hr-HR", "hu-HU", "is-IS", "lt-LT",
                "lv-LV", "mt-MT", "nb-NO", "nl-NL", "pl-PL", "ro-RO", "sk-SK", "sl-SI",
                "sq-AL", "sr-RS", "sv-SE", "tr-TR", "vi-VN"}) {
            // Matches only a bare language followed by a hyphen: "pt" gives "pt-BR", while "en-GB"
            // matches nothing because no entry starts with "en-GB-".
            if (supported.startsWith(requested + "-")) {
                return supported;
            }
        }
        // Unlisted input falls back to Java's own tag normalization, so "en-GB" comes back as
        // "en-GB".
        Locale locale = Locale.forLanguageTag(requested);
        return locale.toLanguageTag();
    }
}
