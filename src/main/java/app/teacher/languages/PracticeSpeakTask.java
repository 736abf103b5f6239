/*
 * Holds one practice request (phrase, language, slow flag and request id) and, when run, has the
 * bridge's activity speak it.
 */
package app.teacher.languages;

/**
 * Speaks a practice phrase at the fixed slow (0.7) or normal (0.9) rate.
 */
public final class PracticeSpeakTask implements Runnable {
    public final WebAppBridge host;
    public final String requestId;
    public final String text;
    public final boolean slow;
    public final String language;

    public PracticeSpeakTask(WebAppBridge host, String requestId, String text, boolean slow, String language) {
        this.host = host;
        this.requestId = requestId;
        this.text = text;
        this.slow = slow;
        this.language = language;
    }

    @Override public void run() {
        // Unlike PracticeSpeakRateTask, no speechRate call is made: the fixed float goes straight
        // to speakPracticeNow.
        host.activity.speakPracticeNow(text, language, slow ? 0.7f : 0.9f, requestId);
    }
}
