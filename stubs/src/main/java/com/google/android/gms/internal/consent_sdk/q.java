// Stand-in for the consent SDK's form loader; compile-only, the app keeps consent forms off.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class q {
    public final AtomicReference<Object> c = new AtomicReference<>(), d = new AtomicReference<>();
    public Executor b;
}
