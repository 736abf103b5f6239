// Stand-in for the consent SDK's form error; compile-only, the app keeps consent forms off.
package p3;

public class b_2 {}
