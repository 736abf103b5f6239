// Stand-in for the ad SDK's executor holder; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

public final class gy {
    public static Object h;
}
