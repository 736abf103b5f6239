package androidx.activity;

import android.window.OnBackInvokedCallback;

import app.teacher.languages.MainActivity;

/**
 * Kind 1: the system back gesture (API 33+) goes to MainActivity.handleBack, like onBackPressed.
 * Other kinds do nothing.
 */
public final class BackGestureCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackGestureCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void onBackInvoked() {
        switch (kind) {
        case 1:
            ((MainActivity) target).handleBack();
            break;
        default:
            break;
        }
    }
}
