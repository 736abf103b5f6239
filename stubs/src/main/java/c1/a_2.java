// Stand-in for the billing library's client type; compile-only, the app starts no billing.
package c1;

public final class a_2 {}
