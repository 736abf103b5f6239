package app.teacher.languages;

import android.speech.ModelDownloadListener;

/**
 * Reports an on-device recognition model download (API 34+) as "model-*" phases, only while its
 * session is still current. Every outcome other than progress releases the starting recognizer.
 */
public final class ModelDownloadCallback implements ModelDownloadListener {
    public final SpeechController speech;
    public final int generation;
    public final String key;

    public ModelDownloadCallback(SpeechController speech, int generation, String key) {
        this.speech = speech;
        this.generation = generation;
        this.key = key;
    }

    @Override public void onProgress(int completedPercent) {
        if (generation != speech.session) return;
        speech.report(key, "model-progress", String.valueOf(completedPercent), "");
    }

    @Override public void onSuccess() {
        if (generation != speech.session) return;
        speech.cancelStartup();
        speech.report(key, "model-ready", "", "");
    }

    @Override public void onScheduled() {
        if (generation != speech.session) return;
        speech.cancelStartup();
        speech.report(key, "model-scheduled", "", "");
    }

    @Override public void onError(int error) {
        if (generation != speech.session) return;
        speech.cancelStartup();
        speech.report(key, "model-error", "", "download");
    }
}
