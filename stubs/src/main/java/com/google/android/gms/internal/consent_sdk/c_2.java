// Stand-in for the consent SDK's component holder (also the transport uploader role); compile-only, unused by the app.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

public final class c_2 {
    public Object a_3, c, d, e, f, g, h;

    public static c_2 q(Context context) { return new c_2(); }

    public void j(work.WorkContext context, int attempt) {}
}
