package app.teacher.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import app.teacher.languages.EpubEntityResolver;
import app.teacher.languages.PersonalBook;

import b2.AdDebugConfig;

import c2.CacheIdentity;

import com.google.android.gms.internal.ads.fn;
import com.google.android.gms.internal.ads.gy;
import com.google.android.gms.internal.ads.r80;
import com.google.android.gms.internal.play_billing.g0_2;

import d2.AdLog;
import d2.DebugSettings;

import e1.ConsentTaskRunnable;

import h4.ContextChecks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import k.Entry;
import k.Future;
import k.Node2;
import k.Waiter;

import n4.CallbackFunction;

import o0.WorkLogger;
import o0.WorkRequest;

import o.SystemBarsHider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import p0.WorkEnqueueState;
import p0.WorkManagerImpl;

import q3.AdDebugRequest;

import y0.WorkEnqueueRunnable;

import y3.ContextFolder;
import y3.CoroutineContext;
import y3.EmptyContext;

public abstract class AppHelpers {
    public static Boolean cachedInstantApp;
    public static Context cachedContext;

    public abstract boolean isEqualOther(Node2 node2, Waiter waiter, Waiter waiter2);

    public abstract boolean isEqualSlot(Node2 node2, Entry entry, Entry entry2);

    public abstract boolean isEqualValue(Node2 node2, Object obj, Object obj2);

    public abstract void linkNodes(Waiter waiter, Waiter waiter2);

    public abstract void setOwner(Waiter waiter, Thread thread);

    public void enqueue(WorkRequest request) {
        List list = Collections.singletonList(request);
        WorkManagerImpl workManager = (WorkManagerImpl) this;
        if (list.isEmpty()) {
            throw new IllegalArgumentException("enqueue needs at least one WorkRequest.");
        }
        WorkEnqueueState state = new WorkEnqueueState(workManager, list);
        if (!state.enqueued) {
            WorkEnqueueRunnable runnable = new WorkEnqueueRunnable(state);
            workManager.taskExecutor.execute(runnable);
        } else {
            WorkLogger.get().warning(WorkEnqueueState.TAG, g0_2.h("Already enqueued work ids (", TextUtils.join(", ", state.allIds), ")"));
        }
    }

    // Writes the field header with a placeholder length and returns the position where the payload starts.
    public static int beginObjectHeader(Parcel parcel, int fieldId) {
        parcel.writeInt(fieldId | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Fills in the payload length left open by beginObjectHeader.
    public static void finishObjectHeader(Parcel parcel, int payloadStart) {
        int pos = parcel.dataPosition();
        parcel.setDataPosition(payloadStart - 4);
        parcel.writeInt(pos - payloadStart);
        parcel.setDataPosition(pos);
    }

    public static void writeNullableParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, 0);
            return;
        }
        parcel.writeInt(0);
    }

    public static void writeParcelableArrayField(Parcel parcel, int fieldId, Parcelable[] parcelables, int flags) {
        if (parcelables == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        int size = parcelables.length;
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            Parcelable parcelable = parcelables[index];
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                int nonNullStart = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                parcelable.writeToParcel(parcel, flags);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(nonNullStart);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }
        finishObjectHeader(parcel, headerStart);
    }

    public static void writeParcelableField(Parcel parcel, int fieldId, Parcelable parcelable, int flags) {
        if (parcelable == null) {
            return;
        }
        int contentStart = beginObjectHeader(parcel, fieldId);
        parcelable.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, contentStart);
    }

    public static void writeStringField(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        parcel.writeString(value);
        finishObjectHeader(parcel, headerStart);
    }

    public static void writeStringArrayField(Parcel parcel, int fieldId, String[] strings) {
        if (strings == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        parcel.writeStringArray(strings);
        finishObjectHeader(parcel, headerStart);
    }

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context cached = cachedContext;
        if (cached == null || cachedInstantApp == null || cached != applicationContext) {
            cachedInstantApp = null;
            if (applicationContext.getPackageManager().isInstantApp()) {
                cachedInstantApp = true;
            } else {
                cachedInstantApp = false;
            }
            cachedContext = applicationContext;
            return cachedInstantApp;
        }
        return cachedInstantApp;
    }

    public static void writeStringListField(Parcel parcel, int fieldId, List list) {
        if (list == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        parcel.writeStringList(list);
        finishObjectHeader(parcel, headerStart);
    }

    public static void writeParcelableListField(Parcel parcel, int fieldId, List list) {
        if (list == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            Parcelable parcelable = (Parcelable) list.get(index);
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                int nonNullStart = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                parcelable.writeToParcel(parcel, 0);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(nonNullStart);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }
        finishObjectHeader(parcel, headerStart);
    }

    public static void writeBinderField(Parcel parcel, int fieldId, IBinder iBinder) {
        if (iBinder == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        parcel.writeStrongBinder(iBinder);
        finishObjectHeader(parcel, headerStart);
    }

    public static void writeByteArrayField(Parcel parcel, int fieldId, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        parcel.writeByteArray(bytes);
        finishObjectHeader(parcel, headerStart);
    }

    public static String sanitizeAndTruncate(String value, int max) {
        String clean = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    public static boolean isValidGoogleAuthUrl(String url, String backchannelBaseUrl) {
        try {
            URI uri = new URI(url);
            if (url.length() <= 4096 && "https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost()) && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawFragment() == null && "/o/oauth2/v2/auth".equals(uri.getPath()) && uri.getRawQuery() != null) {
                Map<String, String> map = new HashMap<>();
                for (String param : uri.getRawQuery().split("&")) {
                    String[] parts = param.split("=", 2);
                    String key = URLDecoder.decode(parts[0], "UTF-8");
                    String value = parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                    if (map.put(key, value) != null) {
                        return false;
                    }
                }
                if (!new HashSet(Arrays.asList("client_id", "redirect_uri", "response_type", "scope", "state", "nonce", "code_challenge", "code_challenge_method", "prompt")).containsAll(map.keySet())) {
                    return false;
                }
                Set<String> actualScopes = new HashSet(Arrays.asList(map.getOrDefault("scope", "").split(" +")));
                Set<String> expectedScopes = new HashSet(Arrays.asList("openid", "email", "profile"));
                if (actualScopes.equals(expectedScopes) && (backchannelBaseUrl + "/v1/auth/google/callback").equals(map.get("redirect_uri")) && "code".equals(map.get("response_type")) && "S256".equals(map.get("code_challenge_method")) && map.getOrDefault("client_id", "").matches("[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com") && map.getOrDefault("state", "").matches("[A-Za-z0-9_-]{43}") && map.getOrDefault("nonce", "").matches("[A-Za-z0-9_-]{43}") && map.getOrDefault("code_challenge", "").matches("[A-Za-z0-9_-]{43}")) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSafeZipPath(String path) {
        return path != null && !path.isEmpty() && !path.startsWith("/") && !path.contains("\\") && !path.contains(":") && !path.matches(".*[\\x00-\\x1f\\x7f].*") && !java.util.Arrays.asList(path.split("/")).contains("..");
    }

    public static byte[] readBytesLimited(InputStream inputStream, int maxBytes) throws IOException {
        if (inputStream == null) {
            throw new IOException("format");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read = inputStream.read(chunk); read != -1; read = inputStream.read(chunk)) {
            if (baos.size() + read > maxBytes) {
                throw new IOException("size");
            }
            baos.write(chunk, 0, read);
        }
        return baos.toByteArray();
    }

    public static void setImmersiveMode(Window window) {
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            SystemBarsHider.applyApi35(window);
        } else if (android.os.Build.VERSION.SDK_INT >= 30) {
            SystemBarsHider.applyApi30(window);
        } else {
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | 1792);
        }
    }

    public static CoroutineContext addContext(CoroutineContext base, CoroutineContext context) {
        ContextChecks.requireNotNull("context", context);
        return context == EmptyContext.INSTANCE ? base : (CoroutineContext) context.g(base, new ContextFolder(1));
    }

    public static Future wrapInFuture(CallbackFunction callbackFunction) {
        return CacheIdentity.toFuture(new ConsentTaskRunnable(5, callbackFunction));
    }

    public static void writeBundleField(Parcel parcel, int fieldId, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int headerStart = beginObjectHeader(parcel, fieldId);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, headerStart);
    }

    public static PersonalBook createBook(String title, String author, String content) throws IOException {
        String clean = content.replace("\r\n", "\n").replace('\r', '\n');
        if (clean.indexOf(0) >= 0 || clean.trim().length() < 20) {
            throw new IOException("format");
        }
        if (clean.getBytes(StandardCharsets.UTF_8).length > 2097152) {
            throw new IOException("size");
        }
        return new PersonalBook(sanitizeAndTruncate(title, 200), sanitizeAndTruncate(author, 200), clean);
    }

    public static void updateAdDebugLogging(Context context) {
        boolean debugEnabled = false;
        if (((Boolean) fn.a.r()).booleanValue()) {
            try {
                if (Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0) != 0) {
                    debugEnabled = true;
                }
            } catch (Exception e) {
                AdLog.warn("Fail to determine debug setting.", e);
            }
            if (debugEnabled) {
                synchronized (DebugSettings.lock) {
                    debugEnabled = DebugSettings.enabled;
                }
                if (!debugEnabled) {
                    AdDebugRequest request = new AdDebugConfig(context).createRequest();
                    AdLog.info("Updating ad debug logging enablement.");
                    r80.q(request, "AdDebugLogUpdater.updateEnablement", gy.h);
                }
            }
        }
    }

    public static void writeShortPair(Parcel parcel, int low, int high) {
        parcel.writeInt(low | (high << 16));
    }

    public static String interleave(String first, String second) {
        int diff = first.length() - second.length();
        if (diff < 0 || diff > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder builder = new StringBuilder(first.length() + second.length());
        for (int index = 0; index < first.length(); index++) {
            builder.append(first.charAt(index));
            if (second.length() > index) {
                builder.append(second.charAt(index));
            }
        }
        return builder.toString();
    }

    public static void requireNonNullElements(Object[] elements, int count) {
        for (int index = 0; index < count; index++) {
            if (elements[index] == null) {
                String message = g0_2.i(new StringBuilder(String.valueOf(index).length() + 9), "at index ", index);
                throw new NullPointerException(message);
            }
        }
    }

    public static PersonalBook parseBookFile(InputStream stream, String fileName) throws IOException, URISyntaxException, ParserConfigurationException, SAXException {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".txt")) {
            byte[] textBytes = readBytesLimited(stream, 2097152);
            String charset = "UTF-8";
            int bomLength = 0;
            if (textBytes.length >= 2 && textBytes[0] == -1 && textBytes[1] == -2) {
                charset = "UTF-16LE";
                bomLength = 2;
            } else if (textBytes.length >= 2 && textBytes[0] == -2 && textBytes[1] == -1) {
                charset = "UTF-16BE";
                bomLength = 2;
            } else if (textBytes.length >= 3 && textBytes[0] == -17 && textBytes[1] == -69 && textBytes[2] == -65) {
                bomLength = 3;
            }
            CharsetDecoder decoder = Charset.forName(charset).newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            return createBook(fileName.substring(0, fileName.length() - 4), "", decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(textBytes, bomLength, textBytes.length - bomLength)).toString());
        }
        if (lower.endsWith(".epub")) {
            byte[] epubBytes = readBytesLimited(stream, 25165824);
            Map<String, byte[]> zipEntries = new HashMap<>();
            Set<String> seenZipPaths = new HashSet<>();
            boolean hasEncryptionXml = false;
            long uncompressedTotal = 0;
            int entryCount = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(epubBytes))) {
                ZipEntry entry = zip.getNextEntry();
                byte[] buffer = new byte[8192];
                while (entry != null) {
                    String entryName = entry.getName();
                    if (!isSafeZipPath(entryName) || !seenZipPaths.add(entryName) || ++entryCount > 4096) {
                        throw new IOException("format");
                    }
                    if (!entry.isDirectory()) {
                        boolean keepBytes = entryName.matches("(?i).+\\.(xml|opf|xhtml|html|htm)$");
                        ByteArrayOutputStream bytesOut = keepBytes ? new ByteArrayOutputStream() : null;
                        int entryBytes = 0;
                        int read = zip.read(buffer);
                        while (read != -1) {
                            uncompressedTotal += read;
                            entryBytes += read;
                            if (uncompressedTotal > 50331648L || entryBytes > 8388608) {
                                throw new IOException("size");
                            }
                            if (keepBytes) {
                                bytesOut.write(buffer, 0, read);
                            }
                            read = zip.read(buffer);
                        }
                        if (keepBytes) {
                            zipEntries.put(entryName, bytesOut.toByteArray());
                        }
                        if (entryName.equals("META-INF/encryption.xml")) {
                            hasEncryptionXml = true;
                        }
                    }
                    entry = zip.getNextEntry();
                }
            }
            if (hasEncryptionXml || !zipEntries.containsKey("META-INF/container.xml")) {
                throw new IOException("format");
            }
            Document container = parseXmlDocument(zipEntries.get("META-INF/container.xml"));
            List<Element> rootfiles = getElementsByTag(container, "rootfile");
            if (rootfiles.size() != 1) {
                throw new IOException("format");
            }
            String opfPath = rootfiles.get(0).getAttribute("full-path");
            if (!isSafeZipPath(opfPath) || !zipEntries.containsKey(opfPath)) {
                throw new IOException("format");
            }
            Document opf = parseXmlDocument(zipEntries.get(opfPath));
            Map<String, Element> manifestItems = new HashMap<>();
            for (Element item : getElementsByTag(opf, "item")) {
                if (manifestItems.put(item.getAttribute("id"), item) != null) {
                    throw new IOException("format");
                }
            }
            StringBuilder bookText = new StringBuilder();
            Set<String> readPaths = new HashSet<>();
            int contentDocs = 0;
            for (Element itemref : getElementsByTag(opf, "itemref")) {
                if ("no".equals(itemref.getAttribute("linear"))) {
                    continue;
                }
                Element item = manifestItems.get(itemref.getAttribute("idref"));
                if (item == null || !"application/xhtml+xml".equals(item.getAttribute("media-type"))) {
                    throw new IOException("format");
                }
                URI opfUri = new URI(opfPath);
                URI target = opfUri.resolve(new URI(item.getAttribute("href"))).normalize();
                if (target.isAbsolute() || target.getAuthority() != null || target.getQuery() != null || target.getFragment() != null || !isSafeZipPath(target.getPath())) {
                    throw new IOException("format");
                }
                String entryHref = target.getPath();
                if (!readPaths.add(entryHref) || !zipEntries.containsKey(entryHref)) {
                    throw new IOException("format");
                }
                Document xhtml = parseXmlDocument(zipEntries.get(entryHref));
                List<Element> bodies = getElementsByTag(xhtml, "body");
                if (bodies.size() != 1) {
                    throw new IOException("format");
                }
                StringBuilder pageText = new StringBuilder();
                appendNodeText(bodies.get(0), pageText, 0);
                String cleanPage = pageText.toString().replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
                if (!cleanPage.isEmpty()) {
                    contentDocs++;
                    if (contentDocs > 1) {
                        bookText.append("\n\n");
                    }
                    bookText.append(cleanPage);
                    if (bookText.length() > 2097152) {
                        throw new IOException("size");
                    }
                }
            }
            if (contentDocs == 0) {
                throw new IOException("format");
            }
            List<Element> titles = getElementsByTag(opf, "title");
            String title = titles.isEmpty() ? "" : titles.get(0).getTextContent().trim();
            if (title.isEmpty()) {
                title = fileName.substring(0, fileName.length() - 5);
            }
            List<Element> creators = getElementsByTag(opf, "creator");
            return createBook(title, creators.isEmpty() ? "" : creators.get(0).getTextContent().trim(), bookText.toString());
        }
        throw new IOException("format");
    }

    public static Document parseXmlDocument(byte[] xmlBytes) throws IOException, ParserConfigurationException, SAXException {
        String xml = new String(xmlBytes, StandardCharsets.UTF_8).replace("\u0000", "").toUpperCase(Locale.ROOT);
        if (xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY")) {
            throw new IOException("format");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EpubEntityResolver());
        Document document = builder.parse(new ByteArrayInputStream(xmlBytes));
        if (document.getDoctype() != null && document.getDoctype().getInternalSubset() != null && !document.getDoctype().getInternalSubset().isEmpty()) {
            throw new IOException("format");
        }
        return document;
    }

    public static ArrayList<Element> getElementsByTag(Document document, String tag) {
        NodeList nodes = document.getElementsByTagNameNS("*", tag);
        ArrayList<Element> elements = new ArrayList<>();
        for (int index = 0; index < nodes.getLength(); index++) {
            elements.add((Element) nodes.item(index));
        }
        return elements;
    }

    public static void appendNodeText(Node node, StringBuilder text, int depth) throws IOException {
        if (depth > 128) {
            throw new IOException("format");
        }
        if (node instanceof Element) {
            String name = node.getLocalName();
            if (name == null) {
                name = node.getNodeName();
            }
            name = name.toLowerCase(Locale.ROOT);
            List<String> ignored = Arrays.asList("script", "style", "head", "iframe", "object", "svg", "form", "audio", "video");
            if (ignored.contains(name)) {
                return;
            }
            boolean block = Arrays.asList("p", "div", "section", "li", "h1", "h2", "h3", "h4", "blockquote", "pre").contains(name);
            if (block) {
                text.append("\n\n");
            }
            if (name.equals("br")) {
                text.append('\n');
            }
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                appendNodeText(child, text, depth + 1);
            }
            if (block) {
                text.append("\n\n");
            }
        } else if (node.getNodeType() == 3) {
            text.append(node.getNodeValue());
        }
    }
}
