// Stand-in for the consent SDK's form-error builder; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.ads;

public final class yr {
    public yr(String message, int code) {}

    public p3.b_2 a() { return new p3.b_2(); }
}
