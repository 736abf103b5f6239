package app.teacher.languages;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInService;

/**
 * The app's start command (see README): launches MainActivity under Robolectric with the stand-in
 * service up, and prints the page it loads and everything the page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AppLauncher {
    @Test
    public void launch() {
        PageShadow.scripts.clear();
        StandInService.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page: " + shadowOf(activity.web).getLastLoadedUrl());
        for (String script : PageShadow.scripts) System.out.println("page receives: " + script);
    }
}
