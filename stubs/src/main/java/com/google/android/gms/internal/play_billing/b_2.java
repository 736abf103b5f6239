// Stand-in for the billing library's immutable list type; compile-only, the app starts no billing.
package com.google.android.gms.internal.play_billing;

public class b_2 {
    public static final Object[] h = new Object[0];

    public b_2 e() { return this; }

    public boolean f() { return false; }

    public Object[] toArray(Object[] array) { return array; }
}
