// Stand-in for the ad SDK's interstitial ad; compile-only, the app keeps ads off.
package e2;

import android.app.Activity;
import android.content.Context;

public class a_2 {
    public static void a(Context context, String unitId, r1.f_2 request, Object callback) {}

    public void b(Activity activity) {}
}
