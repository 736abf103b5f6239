// Stand-in for the billing library's restore result (a c1.b_2); compile-only, the app starts no billing.
package billing;

public class PurchaseUpdate extends c1.b_2 {}
