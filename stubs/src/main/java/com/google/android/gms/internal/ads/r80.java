// Stand-in for the ad SDK's error and task helpers; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

public final class r80 {
    public static Object N(int code, Object message, Object cause) { return null; }

    public static void q(Object request, String name, Object executor) {}
}
