/*
 * Holds one PlayMonetization reference fixed at construction.
 */
package app.teacher.languages;

public final class PlayMonetizationHolder {
    public final PlayMonetization monetization;

    public PlayMonetizationHolder(PlayMonetization monetization) {
        this.monetization = monetization;
    }
}
