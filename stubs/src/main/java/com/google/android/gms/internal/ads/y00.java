// Stand-in for the consent form's message bridge; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.ads;

public final class y00 {
    public Object n;

    public void e(String url) {}
}
