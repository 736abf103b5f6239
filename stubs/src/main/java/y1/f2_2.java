// Stand-in for the ad SDK's preloader for one ad format; compile-only, the app keeps ads off.
package y1;

import android.content.Context;

public final class f2_2 {
    public f2_2(Context context, r1.a_2 format) {}
}
