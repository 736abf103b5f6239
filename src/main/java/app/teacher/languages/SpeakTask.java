/*
 * Runs on the activity's handler and speaks through the activity's system speech methods, but only
 * if the activity is in the foreground and the session id is still current for neuralTts.
 */
package app.teacher.languages;

public final class SpeakTask implements Runnable {
    public final PostingSpeechSink owner;
    public final String practiceId;
    public final String text;
    public final String voice;
    public final float rate;
    public final long sessionId;

    public SpeakTask(PostingSpeechSink owner, long sessionId, String practiceId, String text, String voice, float rate) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.practiceId = practiceId;
        this.text = text;
        this.voice = voice;
        this.rate = rate;
    }

    @Override
    public final void run() {
        MainActivity activity = owner.activity;
        // Both checks run when the task executes, not when it was posted, so a session replaced in
        // between, or an activity sent to the background, drops the request silently.
        if (activity.foreground && activity.neuralTts.isCurrent(sessionId)) {
            // A null practice id selects plain speech; any other id is passed to the practice
            // variant.
            if (practiceId == null) {
                activity.speakSystemNow(text, voice, rate);
            } else {
                activity.speakSystemPractice(text, voice, rate, practiceId);
            }
        }
    }
}
