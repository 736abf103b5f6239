// Stand-in for the consent SDK's form-show callback; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

public final class p_2 {
    public p_2(Activity activity, Object listener) {}
}
