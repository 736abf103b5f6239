// Stand-in for the consent SDK's request-time log; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.atomic.AtomicReference;

public final class x_2 {
    public final AtomicReference<Object> h = new AtomicReference<>();
}
