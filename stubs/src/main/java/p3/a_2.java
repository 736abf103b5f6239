// Stand-in for the consent SDK's consent-information interface; compile-only, the app keeps consent forms off.
package p3;

public interface a_2 {}
