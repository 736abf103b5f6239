package app.teacher.languages;

/**
 * Consent form result for one session and consent serial: kind 0 ends the setup flow, any other
 * kind the privacy options form.
 */
public final class ConsentFormListener {
    public final PlayMonetizationCall call;

    public ConsentFormListener(PlayMonetization monetization, int session, int serial, int kind) {
        this.call = new PlayMonetizationCall(monetization, session, serial, kind);
    }

    // A null error means the form finished without one.
    public void a(p3.b_2 error) { call.dispatch(error); }
}
