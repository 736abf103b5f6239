// Stand-in for the billing library's product-details type; compile-only, the app starts no billing.
package c1;

public final class c_2 {}
