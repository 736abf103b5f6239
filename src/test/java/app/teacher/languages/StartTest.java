/*
 * Boots the main activity under Robolectric and checks the start path from end to end. The WebView
 * loads the index page from the asset host. Its WebViewClient serves that page but refuses a path
 * outside the assets folder. A successful text-to-speech init reaches the page as a
 * system-voice-ready event. The get helper supplies the bare GET request that the interceptor
 * needs.
 */
package app.teacher.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartTest {
    /**
     * Builds a subframe GET with no headers, gesture or redirect, so only the URL differs between
     * the two interception calls below.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startLoadsThePageServesItAndReportsSystemSpeech() {
        // The static PageShadow.scripts collection outlives a single test, so it is emptied before
        // the activity is built.
        PageShadow.scripts.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.web;
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());

        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                get("https://appassets.androidplatform.net/assets/index.html"));
        assertEquals(200, page.getStatusCode());
        WebResourceResponse outside = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                get("https://appassets.androidplatform.net/private/notes.html"));
        assertEquals(403, outside.getStatusCode());

        ShadowTextToSpeech tts = shadowOf(activity.tts);
        // Calls the captured init listener with SUCCESS directly, then idles the main looper so
        // that any work it posted runs before the event list is read.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PageShadow.events("system-voice-ready").contains("true"));
    }
}
