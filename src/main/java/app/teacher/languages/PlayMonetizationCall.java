package app.teacher.languages;

public final class PlayMonetizationCall { public final int kind;
    public final PlayMonetization monetization; public final int firstArg; public final int secondArg;

    public PlayMonetizationCall(PlayMonetization monetization, int firstArg, int secondArg, int kind) { this.kind = kind;
this.monetization = monetization; this.firstArg = firstArg; this.secondArg = secondArg; }

    /**
     * Kind 0 goes to setupConsentPosted and every other kind goes to privacyCallback. Both int
     * arguments and the acknowledgement are passed on unchanged.
     */
    public void dispatch(p3.b_2 acknowledgement) {
        switch (kind) {
            case 0: PlayMonetization.setupConsentPosted(monetization, firstArg, secondArg, acknowledgement); return;
            default: PlayMonetization.privacyCallback(monetization, firstArg, secondArg, acknowledgement); return;
        }
    }
}
