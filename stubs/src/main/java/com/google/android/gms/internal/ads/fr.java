// Stand-in for the ad SDK's interstitial ad type; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

public class fr extends e2.a_2 {
    public y1.k0_2 c;
}
