package app.teacher.languages;

/**
 * Result of a banner load for one view, session and ad epoch; a result for any other banner is
 * dropped.
 */
public final class AdLoadListener {
    public final PlayMonetization monetization;
    public final int session;
    public final int epoch;
    public final r1.h_2 view;

    public AdLoadListener(PlayMonetization monetization, int session, int epoch, r1.h_2 view) {
        this.monetization = monetization;
        this.session = session;
        this.epoch = epoch;
        this.view = view;
    }

    public void onAdLoaded() {
        PlayMonetization m = monetization;
        if (view != m.banner || epoch != m.adEpoch || !m.current(session)) return;
        m.loadingAd = false; m.bannerHost.setVisibility(android.view.View.VISIBLE); m.adsPhase = "showing"; m.changed();
    }

    // clearBanner() keeps nextBannerAttempt, so the next banner waits out the retry delay.
    public void onAdFailedToLoad(Object error) {
        PlayMonetization m = monetization;
        if (view != m.banner || epoch != m.adEpoch || !m.current(session)) return;
        m.loadingAd = false; m.clearBanner(); m.changed();
    }
}
