// Stand-in for the consent SDK's form-preload task; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

public final class i_2 implements Runnable {
    public i_2(int kind, q forms) {}

    @Override public void run() {}
}
