// Stand-in for the ad SDK's URL-intercept check; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

public final class yv0 {
    public static boolean n(String url) { return false; }
}
