/*
 * Holds a target and two ints so that a call can run later. Kind 0 passes them to the activity's
 * TTS-initialized callback; any other kind passes them to the consent-check setup.
 */
package app.teacher.languages;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object target;
    public final int first;
    public final int second;
    /**
     * Unlike BackgroundTask, the constructor takes kind last.
     */
    public DeferredCall(Object target, int first, int second, int kind) { this.kind = kind; this.target = target; this.first = first; this.second = second; }
    @Override public void run() {
        if (kind == 0) {
            MainActivity activity = (MainActivity) target;
            activity.onTtsInitialized(first, second);
        } else {
            PlayMonetization monetization = (PlayMonetization) target;
            PlayMonetization.setupConsentCheck(monetization, first, second);
        }
    }
}
