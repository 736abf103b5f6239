// Stand-in for a library system-bars helper; compile-only, never called by the app.
package o;

import android.view.Window;

public final class SystemBarsHider {
    public static void applyApi35(Window window) {}

    public static void applyApi30(Window window) {}
}
