// Stand-in for the billing library's product query; compile-only, the app starts no billing.
package c1;

public final class d {
    public d() {}
}
