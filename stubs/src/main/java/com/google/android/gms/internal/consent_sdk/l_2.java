// Stand-in for the consent SDK's consent form; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

public final class l_2 {
    public void a(Activity activity, Object listener) {}

    public void c(com.google.android.gms.internal.ads.yr error) {}
}
