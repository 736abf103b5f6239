package app.teacher.languages;

/**
 * Watchdog posted on SpeechController.mainHandler. Kind 0 ends a listening session after 60 s,
 * kind 1 ends a recognition-model download after 5 minutes. A newer session makes it a no-op.
 */
public final class RecognizerTimeout implements Runnable {
    public final int kind;
    public final SpeechController speech;
    public final int generation;
    public final String key;

    public RecognizerTimeout(SpeechController speech, int generation, String key, int kind) {
        this.kind = kind;
        this.speech = speech;
        this.generation = generation;
        this.key = key;
    }

    @Override public void run() {
        switch (kind) {
        case 0:
            if (generation == speech.listenSession && speech.activeRecognizer != null) {
                speech.cancelListening();
                speech.report(key, "error", "", "timeout");
            }
            break;
        default:
            if (generation == speech.session) {
                speech.cancelStartup();
                speech.report(key, "model-error", "", "timeout");
            }
            break;
        }
    }
}
