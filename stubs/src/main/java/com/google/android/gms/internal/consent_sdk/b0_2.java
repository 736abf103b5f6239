// Stand-in for the consent SDK's main-thread helper; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

import android.os.Handler;

public final class b0_2 {
    public static Handler a;

    public static void a() {}
}
