// Stand-in for the ad SDK's adapter-info type; compile-only, the app keeps ads off.
package com.google.android.gms.internal.ads;

public final class ks {
    public ks() {}
}
