/*
 * Exercises the JavaScript bridge and the activity around the page's local data: saving and
 * loading state and language-pack progress within their limits, exporting and importing through
 * the system document picker, reading library books from text and EPUB files, back handling, and
 * which URLs the WebView serves or navigates to. Each test starts from a fresh activity and bridge
 * built in start. Picker flows run in a fixed order: a bridge call, then started to check and take
 * the picker intent, then pick or receiveResult to answer it with registered stream bytes, then
 * until to wait for the page event that answer produces. The helpers zip, opf and epub assemble
 * archives in memory, so each book check changes a single detail.
 */
package app.teacher.languages;

import static app.teacher.languages.PageShadow.idle;
import static app.teacher.languages.PageShadow.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Local state, imports and exports, library books, back and the page routes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StateFilesTest {
    /**
     * APP is the origin every served route lives under, and TEXT is the sample story that each
     * import is expected to return unchanged.
     */
    static final String APP = "https://appassets.androidplatform.net", TEXT = "Once upon a time there lived a cat.";
    MainActivity a;
    WebAppBridge b;
    /**
     * Counter that gives each book call its own request id, so the wait can match this call's
     * answer and not an earlier one.
     */
    int books;

    @Before public void start() {
        PageShadow.scripts.clear();
        // The app opts in to the API 33+ back callback, as android:enableOnBackInvokedCallback would;
        // the aapt here builds against framework resources that predate that attribute.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = PageShadow.bridge(a);
    }

    /**
     * Idles first so the picker launch posted by the bridge has happened, then takes the next
     * started-for-result intent and checks its action and request code. The codes seen here are
     * 101 for the general exports, 112 for the Python export, 102 for state import, 111 for
     * personal text and 113 for library books.
     */
    IntentForResult started(String action, int request) {
        idle();
        IntentForResult s = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, s.intent.getAction());
        assertEquals(request, s.requestCode);
        return s;
    }

    /**
     * Null bytes stand for a cancelled pick: nothing is registered and the result is
     * RESULT_CANCELED with no data. Otherwise the bytes are registered as the content stream for
     * the URI before the OK result arrives, so the app's read finds them.
     */
    void pick(IntentForResult s, String uri, byte[] bytes) {
        if (bytes != null) shadowOf(a.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(s.intent, bytes == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                bytes == null ? null : new Intent().setData(Uri.parse(uri)));
    }

    /** Saves through the document picker and returns what was written once the event arrives. */
    String save(Runnable call, String title, int request, String event, String payload) throws Exception {
        call.run();
        IntentForResult s = started(Intent.ACTION_CREATE_DOCUMENT, request);
        assertEquals(title, s.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://out/" + title);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(uri, out);
        // Several exports reuse the event name message, so the count is taken before answering;
        // waiting for it to grow ties the last value to this save.
        int before = PageShadow.events(event).size();
        shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, new Intent().setData(uri));
        until(() -> PageShadow.events(event).size() > before);
        assertEquals(payload, PageShadow.last(event));
        // The output stream registered for the URI holds what the app wrote, read back as UTF-8.
        return out.toString("UTF-8");
    }

    /** Picks a library book (null bytes: the pick is cancelled) and returns the page's answer. */
    JSONObject book(String name, byte[] bytes) throws Exception {
        // Ids run book-10000, book-10001 and so on, one per call.
        String id = "book-" + (10000 + books++);
        b.importLibraryBook(id);
        IntentForResult s = started(Intent.ACTION_OPEN_DOCUMENT, 113);
        assertEquals(Arrays.asList("text/plain", "application/epub+zip"),
                Arrays.asList(s.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        pick(s, "content://in/" + id + "/" + name, bytes);
        // Waits until the latest answer mentions this id; String.valueOf lets the check run while
        // last still returns null.
        until(() -> String.valueOf(PageShadow.last("personal-book-import")).contains(id));
        JSONObject result = new JSONObject(PageShadow.last("personal-book-import"));
        // The request id must come back unchanged, and it is removed so callers compare only
        // title, author, text or error.
        assertEquals(id, result.remove("request"));
        return result;
    }

    /**
     * Arguments alternate entry name and entry text, so an odd count fails on the missing text.
     * Each text is stored as UTF-8.
     */
    static byte[] zip(String... nameThenText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameThenText[i]));
                z.write(nameThenText[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * One XHTML chapter in the manifest and a spine reference to it; the checks below build
     * invalid packages by editing these strings.
     */
    static final String ITEM = "<item id='c1' href='c1.xhtml' media-type='application/xhtml+xml'/>", REF = "<itemref idref='c1'/>";

    static String opf(String items, String spine) {
        return "<package xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/'><metadata>"
                + "<dc:title>Tales</dc:title><dc:creator>Ann Lee</dc:creator></metadata><manifest>" + items
                + "</manifest><spine>" + spine + "</spine></package>";
    }

    /** An EPUB with its container, the given package document, one chapter and any extra entries. */
    static byte[] epub(String opf, String... more) throws Exception {
        // The container points to OEBPS/book.opf. The chapter holds a head title and a script that
        // the expected text leaves out, so only the paragraph text is kept.
        String[] entries = {"META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
                + "<rootfiles><rootfile full-path='OEBPS/book.opf'/></rootfiles></container>", "OEBPS/book.opf", opf,
                "OEBPS/c1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>x</title></head><body><p>"
                + TEXT + "</p><script>no</script></body></html>"};
        // Extra entries go after the three standard ones, so a test can add files such as an
        // encryption record or a path that climbs out of the archive root.
        String[] all = Arrays.copyOf(entries, entries.length + more.length);
        System.arraycopy(more, 0, all, entries.length, more.length);
        return zip(all);
    }

    /**
     * Unlike StartTest's helper, frame, gesture and method are set per call, because routing and
     * navigation depend on them.
     */
    static WebResourceRequest request(String url, boolean main, boolean gesture, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void stateIsSavedAndLoaded() {
        // With nothing saved, state reads back as the empty string, not null.
        assertEquals("", b.loadState());
        assertTrue(b.saveState("{\"version\":3,\"words\":[\"hola\"]}"));
        assertEquals("{\"version\":3,\"words\":[\"hola\"]}", b.loadState());
    }

    @Test public void languagePackProgressIsSavedAndLoaded() {
        // Progress defaults to an empty JSON object.
        assertEquals("{}", b.loadLanguagePackProgress());
        assertTrue(b.saveLanguagePackProgress("{\"es\":{\"lesson\":4},\"fil\":{}}"));
        assertEquals("{\"es\":{\"lesson\":4},\"fil\":{}}", b.loadLanguagePackProgress());
    }

    @Test public void stateVersionsAndSizeLimits() {
        // In the test's terms: 0, 9, -1 and a non-numeric string are refused, as are a missing
        // version and non-JSON, while 8.5 and the numeric string "1" pass.
        for (String version : new String[]{"0", "9", "\"x\"", "-1"})
            assertFalse(version, b.saveState("{\"version\":" + version + "}"));
        assertFalse(b.saveState("{}"));
        assertFalse(b.saveState("not json"));
        assertTrue(b.saveState("{\"version\":8.5}"));
        assertTrue(b.saveState("{\"version\":\"1\"}"));
        String head = "{\"version\":1,\"pad\":\"";
        // head is 20 characters and the closing quote and brace add 2, so padding of 8388608 − 22
        // letters makes the document exactly 8 MiB. One more letter makes 8388609, which is
        // refused.
        String exact = head + "a".repeat(8388608 - head.length() - 2) + "\"}";
        assertTrue(b.saveState(exact));
        assertFalse(b.saveState(exact.replace("\"pad\":\"a", "\"pad\":\"aa")));
        // Bytes count, not characters: 4.2 million two-byte letters are below 8 Mi chars but over 8 MiB.
        assertFalse(b.saveState(head + "ж".repeat(4194300) + "\"}"));
        // The refused saves left the exact document in place.
        assertEquals(exact, b.loadState());

        // Keys must be lowercase (ES is refused), each value must be an object, and the top level
        // must be an object.
        assertFalse(b.saveLanguagePackProgress("{\"ES\":{}}"));
        assertFalse(b.saveLanguagePackProgress("{\"es\":1}"));
        assertFalse(b.saveLanguagePackProgress("[]"));
        StringBuilder many = new StringBuilder("{");
        // Keys are three lowercase letters: i/26 picks the first and i%26 the second, so i = 0
        // gives aaa and i = 27 gives bba. 241 keys are refused; dropping the last leaves 240,
        // which is accepted.
        for (int i = 0; i < 241; i++) many.append(i == 0 ? "" : ",").append('"').append((char) ('a' + i / 26 % 26)).append((char) ('a' + i % 26)).append("a\":{}");
        assertFalse(b.saveLanguagePackProgress(many + "}"));
        assertTrue(b.saveLanguagePackProgress(many.substring(0, many.lastIndexOf(",")) + "}"));
        // A 2 MiB string inside one language's object is refused.
        assertFalse(b.saveLanguagePackProgress("{\"es\":{\"t\":\"" + "a".repeat(2097152) + "\"}}"));
    }

    @Test public void exportsAskForADocumentThenWriteIt() throws Exception {
        // Each export opens a create-document picker titled with the file name and, after writing,
        // posts a confirmation to the page. The Python export uses request 112 and answers on
        // python-export.
        assertEquals("{\"version\":1}", save(() -> b.exportState("{\"version\":1}"), "teacher-backup.json", 101,
                "message", "Резервная копия сохранена"));
        assertEquals("{\"a\":1}\n", save(() -> b.exportCorpus("{\"a\":1}\n"), "teacher-translation-memory.jsonl", 101,
                "message", "Память переводов сохранена"));
        assertEquals("Мой портфель", save(() -> b.exportPortfolio("Мой портфель"), "teacher-portfolio.txt", 101,
                "message", "Портфолио сохранено"));
        // Slash and backslash in the book name become underscores in the suggested title.
        assertEquals(TEXT, save(() -> b.exportLibraryBook(TEXT, "a/b\\c.txt"), "a_b_c.txt", 101, "message", "Книга сохранена"));
        assertEquals("print(1)", save(() -> b.exportPython("teacher-python-lesson-07.py", "print(1)"),
                "teacher-python-lesson-07.py", 112, "python-export", "python"));
        // State one character over 8 MiB, or the Python name lesson.py (unlike the name accepted
        // above), opens no picker at all.
        b.exportState("a".repeat(8388609));
        b.exportPython("lesson.py", "print(1)");
        idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test public void stateAndPersonalTextAreImported() throws Exception {
        b.importState();
        IntentForResult s = started(Intent.ACTION_OPEN_DOCUMENT, 102);
        // The state picker filters on a single JSON type, while personal text passes a MIME list
        // that includes subtitles.
        assertEquals("application/json", s.intent.getType());
        pick(s, "content://in/backup.json", "{\"version\":2}".getBytes(UTF_8));
        until(() -> PageShadow.last("import") != null);
        assertEquals("{\"version\":2}", PageShadow.last("import"));

        b.importPersonalText();
        s = started(Intent.ACTION_OPEN_DOCUMENT, 111);
        assertTrue(Arrays.asList(s.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/x-subrip"));
        // The subtitle file comes back as text ending with its cue line, tagged with its source
        // and the picked file name.
        pick(s, "content://in/notes.srt", "1\n00:00:01,000 --> 00:00:02,000\nHola".getBytes(UTF_8));
        until(() -> PageShadow.last("personal-text-import") != null);
        JSONObject text = new JSONObject(PageShadow.last("personal-text-import"));
        assertEquals("personal-text", text.getString("source"));
        assertEquals("notes.srt", text.getString("name"));
        assertTrue(text.getString("text").endsWith("Hola"));
    }

    @Test public void readsStopAtEightMebibytes() throws Exception {
        // Exactly 8388608 bytes (8 MiB) are accepted whole by the state import. The personal-text
        // read below gets one byte more and posts an error message instead of an import event.
        byte[] exact = new byte[8388608];
        Arrays.fill(exact, (byte) 'a');
        b.importState();
        pick(started(Intent.ACTION_OPEN_DOCUMENT, 102), "content://in/exact.json", exact);
        until(() -> PageShadow.last("import") != null);
        assertEquals(8388608, PageShadow.last("import").length());
        b.importPersonalText();
        pick(started(Intent.ACTION_OPEN_DOCUMENT, 111), "content://in/big.txt", Arrays.copyOf(exact, 8388609));
        until(() -> "Не удалось прочитать текст или субтитры: Файл больше 8 МБ".equals(PageShadow.last("message")));
        assertNull(PageShadow.last("personal-text-import"));
    }

    @Test public void libraryBooksAreReadFromTextAndEpub() throws Exception {
        byte[] le = TEXT.getBytes("UTF-16LE"), be = TEXT.getBytes("UTF-16BE"), u8 = TEXT.getBytes(UTF_8);
        // The first three arrays put a byte-order mark matching their encoding in front of the
        // text, and the last is bare UTF-8; every variant must decode to the same text.
        byte[][] marked = {concat(new byte[]{-1, -2}, le), concat(new byte[]{-2, -1}, be), concat(new byte[]{-17, -69, -65}, u8), u8};
        for (byte[] bytes : marked) {
            JSONObject r = book("Story.txt", bytes);
            // Plain text takes its title from the file name without its extension and has an empty
            // author.
            assertEquals("{\"title\":\"Story\",\"author\":\"\",\"text\":\"" + TEXT + "\"}", r.toString());
        }
        // An EPUB's title and author come from the package metadata and its text from the spine
        // chapter.
        JSONObject r = book("tales.epub", epub(opf(ITEM, REF)));
        assertEquals("Tales", r.getString("title"));
        assertEquals("Ann Lee", r.getString("author"));
        assertEquals(TEXT, r.getString("text"));
        // A cancelled pick still answers the page, with the error cancelled.
        assertEquals("cancelled", book("Story.txt", null).getString("error"));
    }

    /**
     * Returns x followed by y in one new array.
     */
    static byte[] concat(byte[] x, byte[] y) {
        byte[] all = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, all, x.length, y.length);
        return all;
    }

    @Test public void libraryBookChecks() throws Exception {
        String format = "{\"error\":\"format\"}";
        // Every rejection here except size reports the same format error. The cases are: too-short
        // text, bytes that are not valid UTF-8, a non-text extension, an encryption record, a
        // DOCTYPE, a zip entry or href climbing out with .., a spine id missing from the manifest,
        // a non-XHTML media type, a repeated or non-linear spine item, and an archive with no
        // container.
        assertEquals(format, book("short.txt", "too short".getBytes(UTF_8)).toString());
        assertEquals(format, book("bad.txt", new byte[]{'a', (byte) 0xC3, '(', 'b'}).toString());
        assertEquals(format, book("story.pdf", TEXT.getBytes(UTF_8)).toString());
        // 2097153 bytes, one over 2 MiB, give the separate size error.
        assertEquals("{\"error\":\"size\"}", book("long.txt", new byte[2097153]).toString());
        assertEquals(format, book("a.epub", epub(opf(ITEM, REF), "META-INF/encryption.xml", "<encryption/>")).toString());
        assertEquals(format, book("b.epub", epub("<!DOCTYPE package>" + opf(ITEM, REF))).toString());
        assertEquals(format, book("c.epub", epub(opf(ITEM, REF), "../evil.xhtml", "x")).toString());
        assertEquals(format, book("d.epub", epub(opf(ITEM.replace("c1.xhtml", "../../c1.xhtml"), REF))).toString());
        assertEquals(format, book("e.epub", epub(opf(ITEM, "<itemref idref='zz'/>"))).toString());
        assertEquals(format, book("f.epub", epub(opf(ITEM.replace("xhtml+xml", "pdf"), REF))).toString());
        assertEquals(format, book("g.epub", epub(opf(ITEM, REF + REF))).toString());
        assertEquals(format, book("h.epub", epub(opf(ITEM, "<itemref idref='c1' linear='no'/>"))).toString());
        assertEquals(format, book("i.epub", zip("OEBPS/c1.xhtml", "<html/>")).toString());
    }

    @Test public void libraryPickIsDroppedWhenTheAccountChanged() throws Exception {
        // The pick is requested under the current account; the account then switches to u2 before
        // the file is chosen.
        b.importLibraryBook("book-abcdef");
        IntentForResult s = started(Intent.ACTION_OPEN_DOCUMENT, 113);
        // expiresAt lies a minute ahead, so the sealed session counts as current and becomes the
        // active account.
        a.accounts.seal(new JSONObject("{\"profile\":{\"id\":\"u2\"},\"session\":\"s\",\"expiresAt\":"
                + (System.currentTimeMillis() + 60000) + "}"));
        a.accounts.notifyChanged();
        idle();
        assertEquals("u2", a.activeAccount);
        pick(s, "content://in/Story.txt", TEXT.getBytes(UTF_8));
        // The state import shares the io thread, so once it answers the book would have too.
        b.importState();
        pick(started(Intent.ACTION_OPEN_DOCUMENT, 102), "content://in/s.json", "{}".getBytes(UTF_8));
        until(() -> PageShadow.last("import") != null);
        idle();
        // No book answer arrives, because the account changed between the request and the pick.
        assertNull(PageShadow.last("personal-book-import"));
    }

    @Test public void backAsksThePageThenLeavesSubpagesOrFinishes() throws Exception {
        // With the back-callback opt-in from start, the top system callback is the androidx
        // gesture callback, and invoking it asks the page first through window.TeacherBack.
        OnBackInvokedCallback system = a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        assertTrue(system instanceof androidx.activity.BackGestureCallback);
        system.onBackInvoked();
        assertEquals("window.TeacherBack && window.TeacherBack()", shadowOf(a.web).getLastEvaluatedJavascript());
        // Each case is page, page answer and expected URL: true keeps the page, while null or
        // false leaves a subpage for index.html.
        String[][] cases = {{"/assets/classic.html", "true", "/assets/classic.html"},
                {"/assets/classic.html", "null", "/assets/index.html"}, {"/assets/licenses.txt", "false", "/assets/index.html"}};
        for (String[] c : cases) {
            a.web.loadUrl(APP + c[0]);
            a.onBackPressed();
            shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(c[1]);
            assertEquals(APP + c[2], shadowOf(a.web).getLastLoadedUrl());
        }
        assertFalse(a.isFinishing());
        // On language-catalog.html, a false answer finishes the activity.
        a.web.loadUrl(APP + "/assets/language-catalog.html");
        a.handleBack();
        ValueCallback<String> answer = shadowOf(a.web).getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test public void routesServeOnlyTheAppsFiles() throws Exception {
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // The index page is served as HTML with nosniff and no-store and with no CSP header,
        // whereas the text file gets a CSP starting default-src 'self'.
        WebResourceResponse page = client.shouldInterceptRequest(a.web, request(APP + "/assets/index.html", true, false, "GET"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertNull(page.getResponseHeaders().get("Content-Security-Policy"));
        WebResourceResponse text = client.shouldInterceptRequest(a.web, request(APP + "/assets/licenses.txt", false, false, "GET"));
        assertEquals("text/plain", text.getMimeType());
        assertTrue(text.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        // The bare /book-page path answers 410, while /book-page/1 is in the 403 list below.
        assertEquals(410, client.shouldInterceptRequest(a.web, request(APP + "/book-page", false, false, "GET")).getStatusCode());
        // All of these get 403: a POST (the #POST fragment only selects the method), dot segments,
        // a disallowed extension, a missing asset, another port, plain http, another host, a pack
        // path, a model path and a book-page subpath.
        for (String url : new String[]{APP + "/assets/index.html#POST", APP + "/assets/x/../index.html", APP + "/assets/app.exe",
                APP + "/assets/missing.html", APP + ":444/assets/index.html", "http://appassets.androidplatform.net/assets/index.html",
                "https://example.com/assets/index.html", APP + "/packs/zz.json", APP + "/models/abcd/Part", APP + "/book-page/1"}) {
            String method = url.endsWith("#POST") ? "POST" : "GET";
            assertEquals(url, 403, client.shouldInterceptRequest(a.web, request(url, false, false, method)).getStatusCode());
        }
    }

    @Test public void navigationKeepsToTheAppsPages() throws Exception {
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        for (String page : new String[]{"index.html", "licenses.txt"})
            assertFalse(client.shouldOverrideUrlLoading(a.web, request(APP + "/assets/" + page, true, false, "GET")));
        // While admission is open, a gesture toward classic or language-catalog is stopped and
        // index.html is loaded instead.
        for (String page : new String[]{"classic.html", "language-catalog.html"}) {
            a.web.loadUrl(APP + "/assets/licenses.txt");
            assertTrue(client.shouldOverrideUrlLoading(a.web, request(APP + "/assets/" + page, true, true, "GET")));
            assertEquals(APP + "/assets/index.html", shadowOf(a.web).getLastLoadedUrl());
        }
        // Once admission is closed, the same pages load normally.
        a.accounts.admissionOpen = false;
        for (String page : new String[]{"classic.html", "language-catalog.html"})
            assertFalse(client.shouldOverrideUrlLoading(a.web, request(APP + "/assets/" + page, true, false, "GET")));
        // Other asset pages and outside sites never load inside the WebView.
        for (String url : new String[]{APP + "/assets/other.html", "https://example.com/a", "http://example.com/b"})
            assertTrue(client.shouldOverrideUrlLoading(a.web, request(url, true, url.startsWith("http:"), "GET")));
        // An outside link from a subframe is blocked without launching anything; only a main-frame
        // gesture hands it to another app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.com/c", false, true, "GET")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.com/d", true, true, "GET")));
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/d", outside.getDataString());
    }

    @Test public void legacyCallsAnswerAsWritten() {
        // The server calls remain on the bridge but have no effect: no URL is stored, and the
        // tutor, upload and download calls answer with fixed messages that point to on-device use
        // and to file export or import.
        assertEquals("", b.getServerUrl());
        b.configureServer("https://example.com", "token");
        b.acceptServerRevision();
        b.tutorRequest("t-1", "{}");
        b.uploadState("{\"version\":1}");
        idle();
        assertEquals("Доступны только загрузки моделей и обновлений.", PageShadow.last("message"));
        assertEquals("Облачные запросы отключены. Ответ сохраняется на устройстве.", PageShadow.last("tutor-error"));
        assertEquals("Используйте экспорт в файл.", PageShadow.last("server-error"));
        b.downloadState();
        idle();
        assertEquals("Используйте импорт из файла.", PageShadow.last("server-error"));
        // The upload left local state unchanged.
        assertEquals("", b.loadState());
    }
}
