// Stand-in for the billing library's product-details result; compile-only, the app starts no billing.
package c1;

public final class e_2 {}
