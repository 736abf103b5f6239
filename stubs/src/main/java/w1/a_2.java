// Stand-in for the ad SDK's initialization status; compile-only, the app keeps ads off.
package w1;

public final class a_2 {}
