// Stand-in for the consent SDK's lazy provider; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

public final class w6 {
    public Object d() { return null; }
}
