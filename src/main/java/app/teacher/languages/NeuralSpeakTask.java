/*
 * Starts speech on the activity, chosen by kind. Kind 0 plays a neural voice; any other kind
 * speaks immediately through speakNow at the converted rate.
 */
package app.teacher.languages;

import callback.ActionCallback;

public final class NeuralSpeakTask implements Runnable {
    public final int kind;
    public final WebAppBridge host;
    public final String text;
    public final String voiceId;
    public final double rate;

    public NeuralSpeakTask(WebAppBridge host, String text, String voiceId, double rate, int kind) {
        this.kind = kind;
        this.host = host;
        this.text = text;
        this.voiceId = voiceId;
        this.rate = rate;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            final MainActivity activity = host.activity;
            // Empty, blank or over-500-char text, or a missing engine or voice pack, shows a
            // message instead of speaking.
            if(text == null || text.trim().isEmpty() || text.length() > 500
                || activity.neuralTts == null || activity.neuralTts.host == null || activity.neuralTts.host.findPack(voiceId) == null) {
                activity.event("message", "Нейроголос этого языка не установлен");
                break;
            }
            // Stop every other playback before the neural voice starts.
            activity.neuralTts.cancel();
            activity.stopSamplePlayer();
            activity.stopPlayer();
            if(activity.tts != null) activity.tts.stop();
            // Completion goes to an ActionCallback of kind 2 bound to the same bridge.
            activity.neuralTts.synthesize(text, voiceId, activity.speechRate(rate), null, new ActionCallback(2, host));
            break;
        }
        default: {
            MainActivity activity = host.activity;
            float speechRate = activity.speechRate(rate);
            activity.speakNow(text, voiceId, speechRate);
            break;
        }
        }
    }
}
