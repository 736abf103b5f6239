package app.teacher.languages;

public final class PlayMonetizationCall { public final int kind;
    public final PlayMonetization monetization; public final int session; public final int serial;

    public PlayMonetizationCall(PlayMonetization monetization, int session, int serial, int kind) { this.kind = kind;
this.monetization = monetization; this.session = session; this.serial = serial; }

    /**
     * Kind 0 goes to setupConsentPosted and every other kind goes to privacyCallback. Both int
     * arguments and the error are passed on unchanged.
     */
    public void dispatch(p3.b_2 error) {
        switch (kind) {
            case 0: PlayMonetization.setupConsentPosted(monetization, session, serial, error); return;
            default: PlayMonetization.privacyCallback(monetization, session, serial, error); return;
        }
    }
}
