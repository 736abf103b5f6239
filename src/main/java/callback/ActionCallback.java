package callback;

import app.teacher.languages.NeuralVoiceCheckTask;
import app.teacher.languages.SynthesisCallback;
import app.teacher.languages.WebAppBridge;

/**
 * Kind 2: a failed neural voice test posts NeuralVoiceCheckTask, which tells the page. Other kinds
 * do nothing.
 */
public final class ActionCallback implements SynthesisCallback {
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void onAudioReady(String practiceId, long requestId) {
        switch (kind) {
        case 2:
            ((WebAppBridge) target).activity.handler.post(new NeuralVoiceCheckTask(this, requestId));
            break;
        default:
            break;
        }
    }
}
