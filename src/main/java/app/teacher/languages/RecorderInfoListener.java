package app.teacher.languages;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final int mode;
    public final MainActivity activity;

    public RecorderInfoListener(MainActivity activity, int mode) { this.mode = mode;
this.activity = activity; }

    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra) {
        switch (mode) {
            case 0:
                MainActivity.onVoiceDraftLimitReached(activity, recorder, what, extra);
                return;
            default:
                MainActivity.onPracticeRecordingLimitReached(activity, recorder, what, extra);
        }
    }
}
