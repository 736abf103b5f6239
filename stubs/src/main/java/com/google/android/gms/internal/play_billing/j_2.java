// Stand-in for the billing library's array-backed list; compile-only, the app starts no billing.
package com.google.android.gms.internal.play_billing;

public final class j_2 extends b_2 {
    public static final j_2 l = new j_2(h, 0);

    public j_2(Object[] items, int length) {}
}
