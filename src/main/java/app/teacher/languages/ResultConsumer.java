package app.teacher.languages;

import java.util.function.Consumer;

/**
 * Hands SpeechController reports to the page as the "translation-speech" event.
 */
public final class ResultConsumer implements Consumer<String> {
    public final MainActivity activity;

    public ResultConsumer(MainActivity activity) { this.activity = activity; }

    @Override public void accept(String json) { activity.onTranslationSpeechEvent(json); }
}
