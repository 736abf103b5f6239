// Stand-in for the ad SDK's flag registry; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class em {
    public static final Object Lc = new Object();

    public static void a(Context context) {}
}
