// Stand-in for the ad SDK's debug-logging request; compile-only, the app keeps ads off.
package q3;

public final class AdDebugRequest {}
