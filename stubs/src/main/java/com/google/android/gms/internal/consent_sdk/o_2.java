// Stand-in for the consent SDK's posted form callback; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

public final class o_2 implements Runnable {
    public o_2(Object listener, int kind) {}

    @Override public void run() {}
}
