/*
 * Routes a MediaPlayer completion callback to one of four MainActivity handlers, chosen by the
 * kind fixed at construction.
 */
package app.teacher.languages;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final MainActivity activity;

    public PlaybackCompletionListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // Kinds 0 to 2 pick fixed handlers; any other value, including negatives, goes to the
        // voice-draft handler.
        switch (kind) {
            case 0 -> activity.onNeuralFileComplete(player);
            case 1 -> activity.onVoiceClipComplete(player);
            case 2 -> activity.onRecordingComplete(player);
            default -> activity.onVoiceDraftComplete(player);
        }
    }
}
