// Stand-in for the ad SDK's debug-logging flag; compile-only, the app keeps ads off (reads false).
package com.google.android.gms.internal.ads;

public final class fn {
    public static final fn a = new fn();

    public Object r() { return Boolean.FALSE; }
}
