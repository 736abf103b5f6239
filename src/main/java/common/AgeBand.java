package common;

/**
 * The app's age bands: under6, under13, 13to17, adult and unknown ("unset" when none is chosen).
 */
public final class AgeBand {
    /**
     * Bands picked at the age gate. accountAge accepts under6 on top of these.
     */
    public static boolean isKnown(String band) {
        return "under13".equals(band) || "13to17".equals(band) || "adult".equals(band);
    }

    /**
     * Bands the parental-consent service may approve: the known ones and under6.
     */
    public static boolean isValid(String band) {
        return isKnown(band) || "under6".equals(band);
    }
}
