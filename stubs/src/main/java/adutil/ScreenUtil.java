// Stand-in for the ad SDK's screen helper; compile-only, the app keeps ads off.
package adutil;

import android.content.Context;

public final class ScreenUtil {
    public static int dpToPixels(Context context, int dp) { return 0; }
}
