package app.teacher.languages;

import android.media.MediaPlayer;

/**
 * Routes MediaPlayer errors to a MainActivity handler chosen by kind: 0 neural file, 1 voice clip,
 * 2 recording, any other value voice draft (the same numbering as PlaybackCompletionListener).
 */
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final MainActivity activity;

    public PlayerErrorListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        switch (kind) {
            case 0: return activity.onNeuralPlayError(player, what, extra);
            case 1: return activity.onVoiceClipError(player, what, extra);
            case 2: return activity.onRecordingPlayError(player, what, extra);
            default: return activity.onVoiceDraftPlayError(player, what, extra);
        }
    }
}
