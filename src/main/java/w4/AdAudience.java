package w4;

import common.AgeBand;

/**
 * Ad-audience helpers over the app's age bands (common.AgeBand).
 */
public final class AdAudience {
    /**
     * A chosen band as it is; anything else, null included, becomes "unset".
     */
    public static String normalizeBand(String band) {
        return AgeBand.isValid(band) || "unknown".equals(band) ? band : "unset";
    }

    /**
     * Every chosen band except adult gets a banner instead of an interstitial.
     */
    public static boolean isBannerBand(String band) {
        String normalized = normalizeBand(band);
        return !"adult".equals(normalized) && !"unset".equals(normalized);
    }
}
