// Stand-in for the consent SDK's consent-information type; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

import android.content.SharedPreferences;

public final class t2_2 implements p3.a_2 {
    public Store a;
    public q b;
    public final Object c = new Object();

    public void a() {}

    /** The consent store's preferences. */
    public static final class Store {
        public SharedPreferences b;
    }
}
