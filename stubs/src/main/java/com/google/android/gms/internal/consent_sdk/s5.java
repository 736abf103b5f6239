// Stand-in for the consent SDK's form-failure callback; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

public final class s5 {
    public s5(int kind, Object listener) {}

    public void e(p3.b_2 error) {}
}
