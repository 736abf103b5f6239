/*
 * Holds one practice request (phrase, language, requested rate and request id) and, when run,
 * reads the activity from the bridge and has it speak the phrase.
 */
package app.teacher.languages;

/**
 * Speaks a practice phrase at the page's rate, passed through speechRate.
 */
public final class PracticeSpeakRateTask implements Runnable {
    public final WebAppBridge host;
    public final String requestId;
    public final String text;
    public final double rate;
    public final String language;

    public PracticeSpeakRateTask(WebAppBridge host, String requestId, String text, double rate, String language) {
        this.host = host;
        this.requestId = requestId;
        this.text = text;
        this.rate = rate;
        this.language = language;
    }

    @Override public void run() {
        MainActivity activity = host.activity;
        // The requested double rate reaches speakPracticeNow only after speechRate converts it,
        // and requestId goes along with the text.
        activity.speakPracticeNow(text, language, activity.speechRate(rate), requestId);
    }
}
