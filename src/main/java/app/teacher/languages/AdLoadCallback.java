package app.teacher.languages;

/**
 * Result of an interstitial load started under one session and ad epoch; a stale result is
 * dropped.
 */
public final class AdLoadCallback {
    public final PlayMonetization monetization;
    public final int session;
    public final int epoch;

    public AdLoadCallback(PlayMonetization monetization, int session, int epoch) {
        this.monetization = monetization;
        this.session = session;
        this.epoch = epoch;
    }

    public void onAdLoaded(e2.a_2 ad) {
        PlayMonetization m = monetization;
        if (!m.current(session) || epoch != m.adEpoch || m.showingAd) return;
        m.ad = ad; m.loadingAd = false; m.adsPhase = "ready"; m.changed();
    }

    // No retry here: the next boundary() loads again.
    public void onAdFailedToLoad(Object error) {
        PlayMonetization m = monetization;
        if (!m.current(session) || epoch != m.adEpoch) return;
        m.loadingAd = false; m.adsPhase = "waiting"; m.changed();
    }
}
