// Stand-in for the ad SDK's settings-manager callback type; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

public final class bg0 {
    public bg0(int kind, y1.h2_2 settings) {}
}
