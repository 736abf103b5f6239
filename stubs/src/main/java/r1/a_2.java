// Stand-in for the ad SDK's ad-format enum; compile-only, the app keeps ads off.
package r1;

public enum a_2 { INTERSTITIAL, REWARDED, APP_OPEN_AD }
