/*
 * Routes MediaRecorder info events to MainActivity by mode. Mode 0 goes to
 * onVoiceDraftLimitReached and any other mode to onPracticeRecordingLimitReached, passing
 * recorder, what and extra through unchanged.
 */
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
                activity.onVoiceDraftLimitReached(recorder, what, extra);
                return;
            default:
                activity.onPracticeRecordingLimitReached(recorder, what, extra);
        }
    }
}
