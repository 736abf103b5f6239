/*
 * Installs signed course-level packs into app storage and reports what is installed. install reads
 * a bounded envelope, checks its ECDSA signature against the bundled public key, and validates
 * every module with its twelve interface translations. It then writes the payload to a temporary
 * file and renames it over the level file under root/<code>. statusJson lists installed packs with
 * the busy flag and lastError, notifyStatus pushes that JSON to the activity, and openPack reopens
 * a stored pack after rechecking its code, level and size.
 */
package app.teacher.languages;

import android.content.res.AssetManager;

import com.google.android.gms.internal.play_billing.g0_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanguagePackInstaller {
    /**
     * The only accepted level ids; install, openPack and the file name filter all depend on this
     * same set of four.
     */
    public static final HashSet<String> levelIds = new HashSet<>(Arrays.asList("A2", "B1", "B2", "C1"));
    /**
     * Every module's interfaces object must hold exactly one translation per code here, so adding
     * a code makes existing packs fail validation.
     */
    public static final String[] languageCodes = {"ru", "en", "th", "es", "uk", "zh", "de", "fr", "it", "pt", "ja", "ko"};
    public final PublicKey publicKey;
    public final MainActivityCallback listener;
    public final File root;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reported as-is by statusJson.
     */
    public volatile boolean busy;
    public volatile HttpsURLConnection connection;
    /**
     * Reported by statusJson and reset to empty after each successful install.
     */
    public String lastError = "";

    /**
     * Creates the storage root and loads the verification key; any failure here aborts
     * construction, so an instance always has a key and an existing root directory.
     */
    public LanguagePackInstaller(MainActivity activity, MainActivityCallback listener) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.listener = listener;
        AssetManager assets = activity.getAssets();
        root = new File(activity.getFilesDir(), "course-levels");
        // mkdirs returning false on a missing directory means storage is unusable, so construction
        // fails instead of failing later during install.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("levels");
        }
        try (InputStream key = assets.open("language-packs-public.pem")) {
            // The PEM file is capped at 8192 bytes; the armor lines and all whitespace are
            // stripped so only the Base64 body is left to decode.
            String encoded = new String(readLimited(key, 8192), StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an EC key, matching the
            // SHA256withECDSA check in verifySignature.
            publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        }
    }

    /**
     * Reads to end of stream and fails as soon as the running total would pass maxBytes; exactly
     * maxBytes is allowed. With maxBytes 8192, one 8192-byte chunk succeeds, and any further
     * non-empty read throws. An empty stream yields an empty array.
     */
    public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maxBytes) {
                throw new IOException("size");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Checks an array's length lies in min..max inclusive and that each element is a non-blank
     * string of at most maxLength characters; content faults raise SecurityException, while JSON
     * access faults stay JSONException.
     */
    public static void checkTextArray(JSONArray values, int min, int max, int maxLength) throws JSONException {
        if (values.length() < min || values.length() > max) {
            throw new SecurityException("list");
        }
        for (int index = 0; index < values.length(); index++) {
            if (!isTextInRange(1, maxLength, values.get(index))) {
                throw new SecurityException("text");
            }
        }
    }

    public static boolean isTextInRange(int min, int max, Object value) {
        // The minimum is measured after trimming but the maximum on the raw string: "  ab  "
        // passes a minimum of 2 and counts 6 toward the maximum. Non-string values, including
        // numbers and JSON null, fail.
        return value instanceof String && ((String)value).trim().length() >= min && ((String)value).length() <= max;
    }

    // Verifies the signed envelope, validates the pack contents and replaces the installed level file.
    public final void install(InputStream input) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException {
        // The whole envelope is capped at 4 MiB before any parsing.
        JSONObject envelope = new JSONObject(new String(readLimited(input, 4 * 1024 * 1024),
                StandardCharsets.UTF_8));
        if (envelope.getInt("schema") != 1 || !"ECDSA-P256-SHA256".equals(envelope.getString("algorithm"))) {
            throw new SecurityException("envelope");
        }
        String payload = envelope.getString("payload");
        // The signature covers the exact UTF-8 bytes of the payload string, and it is checked
        // before the payload is parsed, so every later check runs only on signed text.
        if (!verifySignature(payload, envelope.getString("signature"))) {
            throw new SecurityException("signature");
        }
        if (payload.length() > 4 * 1024 * 1024) {
            throw new SecurityException("size");
        }
        JSONObject pack = new JSONObject(payload);
        String code = pack.getString("code");
        String level = pack.getString("level");
        // A pack must also declare nativeApproved true; a missing flag counts as false. The
        // version must lie in 1..1000000.
        if (pack.getInt("schema") != 1 || !code.matches("[a-z]{2,3}") || !levelIds.contains(level) || pack.getInt("version") < 1 || pack.getInt("version") > 1000000 || !isTextInRange(2, 80, pack.get("name"))
                || !Arrays.asList("ltr", "rtl").contains(pack.getString("direction"))
                || !isTextInRange(2, 200, pack.get("license"))
                || !isTextInRange(2, 160, pack.get("reviewer"))
                || !pack.optBoolean("nativeApproved", false)) {
            throw new SecurityException("identity");
        }
        JSONArray modules = pack.getJSONArray("modules");
        // Each pack holds 12 to 60 modules.
        if (modules.length() < 12 || modules.length() > 60) {
            throw new SecurityException("modules");
        }
        HashSet<String> moduleIds = new HashSet<>();
        for (int moduleIndex = 0; moduleIndex < modules.length(); moduleIndex++) {
            JSONObject module = modules.getJSONObject(moduleIndex);
            String moduleId = module.getString("id");
            // An id is 2 to 64 characters, starting with a lowercase letter or digit followed by
            // letters, digits or hyphens; add returning false rejects a repeat anywhere in the
            // pack.
            if (!moduleId.matches("[a-z0-9][a-z0-9-]{1,63}") || !moduleIds.add(moduleId)) {
                throw new SecurityException("module-id");
            }
            JSONObject target = module.getJSONObject("target");
            if (!isTextInRange(80, 6000, target.get("text"))) {
                throw new SecurityException("target");
            }
            JSONArray vocabulary = target.getJSONArray("vocabulary");
            JSONArray phrases = target.getJSONArray("phrases");
            JSONArray grammar = target.getJSONArray("grammar");
            LanguagePackInstaller.checkTextArray(vocabulary, 12, 40, 120);
            LanguagePackInstaller.checkTextArray(phrases, 6, 20, 300);
            LanguagePackInstaller.checkTextArray(grammar, 2, 12, 600);
            HashSet<String> targetWords = new HashSet<>();
            // Vocabulary entries must be unique as exact strings, so case or spacing differences
            // count as distinct.
            for (int wordIndex = 0; wordIndex < vocabulary.length(); wordIndex++) {
                if (!targetWords.add(vocabulary.getString(wordIndex))) {
                    throw new SecurityException("vocabulary");
                }
            }
            JSONObject targetTranslations = module.getJSONObject("interfaces");
            // With the count fixed at 12 and each code fetched below, the keys must be exactly
            // languageCodes: an extra key means one is missing, and getJSONObject then throws.
            if (targetTranslations.length() != languageCodes.length) {
                throw new SecurityException("interfaces");
            }
            for (String languageCode : languageCodes) {
                JSONObject translation = targetTranslations.getJSONObject(languageCode);
                if (!isTextInRange(2, 100, translation.get("title")) || !isTextInRange(8, 500, translation.get("goal"))
                        || !isTextInRange(8, 500, translation.get("readingPrompt"))
                        || !isTextInRange(8, 500, translation.get("writingPrompt"))
                        || !isTextInRange(8, 500, translation.get("speakingPrompt"))) {
                    throw new SecurityException("copy");
                }
                // Meaning and note arrays run parallel to the target lists, so each must have
                // exactly as many entries as its target array.
                LanguagePackInstaller.checkTextArray(translation.getJSONArray("vocabularyMeanings"), vocabulary.length(), vocabulary.length(), 160);
                LanguagePackInstaller.checkTextArray(translation.getJSONArray("phraseMeanings"), phrases.length(), phrases.length(), 400);
                LanguagePackInstaller.checkTextArray(translation.getJSONArray("grammarNotes"), grammar.length(), grammar.length(), 800);
            }
        }
        String folderCode = pack.getString("code");
        String folderLevel = pack.getString("level");
        if (folderCode == null || !folderCode.matches("[a-z]{2,3}")) {
            throw new IOException("code");
        }
        File folder = new File(root, folderCode);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("folder");
        }
        File target = new File(folder, g0_2.g(folderLevel, ".json"));
        File temporary = new File(folder, g0_2.g(folderLevel, ".tmp"));
        // Refuses a downgrade: an installed file with a higher version blocks the install, while
        // an equal version reinstalls. A stored file without a version counts as 0, and unreadable
        // JSON there makes the install throw.
        if (target.isFile() && new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8))
                .optInt("version", 0) > pack.getInt("version")) {
            throw new SecurityException("version");
        }
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            // Stores the verified payload, not the envelope, so statusJson and openPack read pack
            // fields directly. The sync ensures the new bytes reach disk before the old file is
            // deleted.
            output.write(payload.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // Delete happens first because the rename target must not already exist; if the rename
        // then fails, the level has no installed file.
        if (target.isFile() && !target.delete()) {
            throw new IOException("replace");
        }
        if (!temporary.renameTo(target)) {
            throw new IOException("install");
        }
        lastError = "";
        notifyStatus();
    }

    /**
     * Signature text over 256 characters is refused before decoding; malformed Base64 makes the
     * decoder throw IllegalArgumentException instead of returning false.
     */
    private boolean verifySignature(String payload, String signatureText) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        if (signatureText.length() > 256) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signatureText));
    }

    /**
     * Does nothing when no listener was supplied; otherwise it builds the current status and hands
     * it to the listener's activity.
     */
    public final void notifyStatus() {
        if (listener != null) {
            final String status = statusJson();
            listener.activity.onCourseLevelsEvent(status);
        }
    }

    /**
     * Walks root's entries that pass LocaleDirectoryFilter(0) and, inside each, level files like
     * B1.json, building one summary object per readable pack. Produces, for example,
     * {"busy":false,"error":"","installed":[{"code":"de","level":"B1",...,"modules":12}]}.
     */
    public final String statusJson() {
        try {
            JSONArray installed = new JSONArray();
            File[] locales = root.listFiles(new LocaleDirectoryFilter(0));
            // listFiles returns null when the path cannot be listed, so those locales are skipped
            // instead of throwing.
            if (locales != null) for (File locale : locales) {
                File[] packs = locale.listFiles(new PackFileFilter(0));
                if (packs == null) continue;
                for (File pack : packs) {
                    try {
                        JSONObject value = new JSONObject(new String(Files.readAllBytes(pack.toPath()), StandardCharsets.UTF_8));
                        JSONObject item = new JSONObject();
                        item.put("code", value.getString("code"));
                        item.put("level", value.getString("level"));
                        item.put("version", value.getInt("version"));
                        item.put("name", value.getString("name"));
                        item.put("modules", value.getJSONArray("modules").length());
                        item.put("reviewer", value.getString("reviewer"));
                        item.put("license", value.getString("license"));
                        installed.put(item);
                    } catch (Exception ignored) {
                    }
                }
            }
            JSONObject result = new JSONObject();
            result.put("busy", busy);
            result.put("error", lastError);
            result.put("installed", installed);
            return result.toString();
        } catch (Exception ignored) {
            // Fixed fallback so callers always receive valid status JSON.
            return "{\"busy\":false,\"error\":\"status\",\"installed\":[]}";
        }
    }

    public final FileInputStream openPack(String code, String level) throws FileNotFoundException {
        // The same code and level rules as install, so neither path part can contain separators or
        // dots; every rejection surfaces as FileNotFoundException.
        if (code == null || !code.matches("[a-z]{2,3}") || !levelIds.contains(level)) {
            throw new FileNotFoundException();
        }
        File target = new File(new File(root, code), g0_2.g(level, ".json"));
        // Files under 10 bytes or over 4 MiB are treated as absent, matching the size cap that
        // install applies.
        if (!target.isFile() || target.length() < 10 || target.length() > 4 * 1024 * 1024) {
            throw new FileNotFoundException();
        }
        return new FileInputStream(target);
    }
}
