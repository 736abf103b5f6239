package app.teacher.languages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records every script the app evaluates in its WebView, so a test reads what the page receives. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    private static final String EVENT = "window.TeacherNativeEvent && window.TeacherNativeEvent(";
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The payloads of the page events with this name, in order: a string, or "true"/"false". */
    public static List<String> events(String name) {
        List<String> payloads = new ArrayList<>();
        String prefix = EVENT + JSONObject.quote(name) + ",";
        for (String script : scripts) {
            if (!script.startsWith(prefix)) continue;
            String literal = script.substring(prefix.length(), script.length() - 1);
            try {
                payloads.add(new JSONArray("[" + literal + "]").get(0).toString());
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return payloads;
    }

    /** The last payload of the page event with this name, or null. */
    public static String last(String name) {
        List<String> payloads = events(name);
        return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
    }

    /** The object the activity registers on its WebView as TeacherAndroid, as the page gets it. */
    public static WebAppBridge bridge(MainActivity activity) {
        return (WebAppBridge) shadowOf(activity.web).getJavascriptInterface("TeacherAndroid");
    }

    /** Runs the work posted to the main looper. */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds (at most 15 s), then once more. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** The last status event with this name once its job has let go of busy. */
    public static JSONObject settled(String name) throws Exception {
        until(() -> {
            String last = last(name);
            try { return last != null && !new JSONObject(last).getBoolean("busy"); } catch (JSONException e) { throw new AssertionError(last, e); }
        });
        return new JSONObject(last(name));
    }
}
