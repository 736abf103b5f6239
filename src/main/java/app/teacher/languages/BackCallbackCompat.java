/*
 * Registers a back-gesture callback on a window's back dispatcher at default priority, keeping
 * this newer platform call in one place.
 */
package app.teacher.languages;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, androidx.activity.BackGestureCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
        );
    }
}
