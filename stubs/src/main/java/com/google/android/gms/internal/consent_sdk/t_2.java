// Stand-in for the consent SDK's form web-view client; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

public final class t_2 {
    public com.google.android.gms.internal.ads.y00 i;
    public boolean j;
}
