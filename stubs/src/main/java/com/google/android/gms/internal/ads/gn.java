// Stand-in for the ad SDK's boolean flags; compile-only, the app keeps ads off (every flag reads false).
package com.google.android.gms.internal.ads;

public final class gn {
    public static final gn a = new gn(), b = new gn();

    public Object r() { return Boolean.FALSE; }
}
