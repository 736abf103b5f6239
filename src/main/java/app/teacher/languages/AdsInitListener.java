package app.teacher.languages;

/**
 * Told when the ads SDK has finished initializing; hands the status to the monetization object.
 */
public final class AdsInitListener {
    public final PlayMonetization monetization;

    public AdsInitListener(PlayMonetization monetization) {
        this.monetization = monetization;
    }

    public void onInitializationComplete(w1.a_2 status) {
        monetization.onAdsInitializeStatus(status);
    }
}
