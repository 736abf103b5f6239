/*
 * Keeps the text, voice and rate for one utterance and, when audio is ready, posts a SpeakTask to
 * the activity's handler with the callback's practice and session ids, so speaking runs on that
 * handler's thread.
 */
package app.teacher.languages;

public final class PostingSpeechSink implements SynthesisCallback {
    public final String text;
    public final String voice;
    public final float rate;
    public final MainActivity activity;

    public PostingSpeechSink(MainActivity activity, String text, String voice, float rate) {
        this.activity = activity;
        this.text = text;
        this.voice = voice;
        this.rate = rate;
    }

    @Override
    public final void onAudioReady(String practiceId, long sessionId) {
        activity.handler.post(new SpeakTask(this, sessionId, practiceId, text, voice, rate));
    }
}
