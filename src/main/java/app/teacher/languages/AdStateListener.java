package app.teacher.languages;

/**
 * Told when a shown interstitial closes or fails to show: ends the show, restarts the cooldown
 * and preloads the next ad if the session is still current.
 */
public final class AdStateListener {
    public final PlayMonetization monetization;
    public final int session;

    public AdStateListener(PlayMonetization monetization, int session) {
        this.monetization = monetization;
        this.session = session;
    }

    public void onAdDismissedFullScreenContent() { finish(); }

    public void onAdFailedToShowFullScreenContent(Object error) { finish(); }

    private void finish() {
        PlayMonetization m = monetization;
        m.showingAd = false;
        synchronized (m.placement) { m.placement.count = 0; m.placement.ready = false; }
        m.adsPhase = "waiting"; m.changed();
        if (m.current(session)) m.loadAd();
    }
}
