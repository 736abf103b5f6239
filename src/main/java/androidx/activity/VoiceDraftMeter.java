package androidx.activity;

import android.media.MediaRecorder;

import app.teacher.languages.MainActivity;

/**
 * Kind 3: the voice-draft level meter. Every 200 ms it keeps the recorder's peak amplitude and
 * counts the read; it stops when the recorder is gone or cannot be read. Other kinds do nothing.
 */
public final class VoiceDraftMeter implements Runnable {
    public final int kind;
    public final Object target;

    public VoiceDraftMeter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void run() {
        switch (kind) {
        case 3: {
            MainActivity activity = (MainActivity) target;
            MediaRecorder recorder = activity.voiceDraftRecorder;
            if (recorder == null) return;
            int amplitude;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException stopped) {
                return;
            }
            activity.voiceDraftPeak = Math.max(activity.voiceDraftPeak, amplitude);
            activity.voiceDraftMeterReads++;
            activity.handler.postDelayed(this, 200);
            break;
        }
        default:
            break;
        }
    }
}
