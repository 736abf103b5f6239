/*
 * Holds a language and a speed, which starts at 0, and toSettings copies both into a new c1.b_2
 * object.
 */
package app.teacher.languages;

public final class SpeechSettings {
    public String language;
    public int speed;

    public SpeechSettings(String language) {
        this.language = language;
        this.speed = 0;
    }

    public c1.b_2 toSettings() {
        c1.b_2 settings = new c1.b_2();
        settings.a = speed;
        settings.b = language;
        return settings;
    }

    public SpeechSettings() {}
}
