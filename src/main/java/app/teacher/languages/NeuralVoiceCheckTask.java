/*
 * Shows a failure message for a neural voice check, only if the activity is in the foreground and
 * the request is still the engine's current one.
 */
package app.teacher.languages;

import callback.ActionCallback;

public final class NeuralVoiceCheckTask implements Runnable {
    public final ActionCallback callback;
    public final long requestId;

    public NeuralVoiceCheckTask(ActionCallback callback, long requestId) {
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override public void run() {
        MainActivity activity = ((WebAppBridge)callback.target).activity;
        if(activity.foreground && activity.neuralTts.isCurrent(requestId)) {
            activity.event("message", "Не удалось проверить нейроголос");
        }
    }
}
