/*
 * Installs, lists and looks up downloadable neural voice packs kept under the app's files
 * directory. install streams a zip archive into a temporary directory and checks the manifest
 * envelope's signature against a bundled EC public key. It then validates the payload's identity,
 * engine config and per-file sizes and SHA-256 digests, may ask for license consent, and only then
 * swaps the directory into place under the pack's code. readPack turns an installed manifest into
 * a VoiceConfig with absolute paths, and findPack and statusJson build on it. isSafeRelativePath
 * and resolveSafePath check paths for extraction, validation and loading alike.
 */
package app.teacher.languages;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanguagePackInstaller2 {
    public final MainActivity activity;
    public final MainActivityCallback listener;
    /**
     * Holds one directory per installed pack, named by its code, plus the transient ".incoming-"
     * and ".old-" directories that install creates and removes.
     */
    public final File voicesDir;
    /**
     * EC key read from the bundled PEM asset; install checks every manifest signature against it.
     */
    public final PublicKey publicKey;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile HttpsURLConnection connection;
    /**
     * Both flags are reported by statusJson; install resets error to empty after a successful
     * swap.
     */
    public volatile boolean busy = false;
    public volatile String error = "";

    /**
     * Codes a supertonic pack may declare; its 31 entries equal the cap in parseLanguages, so a
     * list of distinct supported codes never exceeds that cap.
     */
    public static final HashSet<String> SUPPORTED_LANGUAGES = new HashSet<>(Arrays.asList("ar", "bg", "hr", "cs", "da", "nl", "en", "et", "fi", "fr", "de", "el", "hi", "hu", "id", "it", "ja", "ko", "lv", "lt", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv", "tr", "uk", "vi"));

    public LanguagePackInstaller2(MainActivity activity, MainActivityCallback listener)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.activity = activity;
        this.listener = listener;
        voicesDir = new File(activity.getFilesDir(), "neural-voices");
        // A missing directory is created; if it cannot be made, construction fails with
        // IOException.
        if (!voicesDir.isDirectory() && !voicesDir.mkdirs()) throw new IOException("voices");
        String pem;
        try (InputStream key = activity.getAssets().open("language-packs-public.pem")) {
            // The PEM is read with an 8192-byte limit, its armor lines and all whitespace are
            // removed, and the remaining Base64 is decoded as an X.509 key spec for an EC key; a
            // malformed asset makes the constructor throw.
            pem = new String(readLimited(key, 8192), StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
        }
        publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    public static boolean isSafeRelativePath(String path) {
        // Accepts only 1 to 180 characters from a fixed set, with no leading or trailing slash, no
        // "//" and no ".." anywhere, so "a..b" is rejected as well as "../b".
        if (path == null || path.length() > 180 || !path.matches("[A-Za-z0-9_.!+ \\-/]+")
                || path.startsWith("/") || path.endsWith("/") || path.contains("..") || path.contains("//")) {
            return false;
        }
        // Each segment must be non-empty and not padded with spaces: "voice/ a.onnx" fails here
        // although every character is allowed.
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.startsWith(" ") || part.endsWith(" ")) return false;
        }
        return true;
    }

    public static boolean isBoundedString(int limit, Object value) {
        // Non-strings, blank text and overlong text all fail: with limit 80, a name of three
        // spaces or of 81 letters returns false.
        return value instanceof String && !((String) value).trim().isEmpty() && ((String) value).length() <= limit;
    }

    public static List<String> parseLanguages(String engine, JSONObject root) throws JSONException {
        JSONArray array = root.optJSONArray("languages");
        // Only supertonic packs may list languages; any other engine must omit the array or leave
        // it empty, and gets an empty list.
        if (!"sherpa-onnx-supertonic".equals(engine)) {
            if (array != null && array.length() > 0) throw new SecurityException("languages");
            return Collections.emptyList();
        }
        // A supertonic pack needs 1 to 31 entries, each in SUPPORTED_LANGUAGES and present once,
        // so ["en","en"] throws.
        if (array == null || array.length() == 0 || array.length() > 31) {
            throw new SecurityException("languages");
        }
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            String language = array.getString(index);
            if (!SUPPORTED_LANGUAGES.contains(language) || result.contains(language)) {
                throw new SecurityException("languages");
            }
            result.add(language);
        }
        return result;
    }

    public static List<String> parseRuleList(String field, JSONObject config) throws JSONException {
        JSONArray array = config.optJSONArray(field);
        // A missing field means no rule files; a present one may hold at most 16 distinct paths
        // that pass isSafeRelativePath.
        if (array == null) return Collections.emptyList();
        if (array.length() > 16) throw new SecurityException("config");
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            String file = array.getString(index);
            if (!isSafeRelativePath(file) || result.contains(file)) throw new SecurityException("config");
            result.add(file);
        }
        return result;
    }

    public static byte[] readLimited(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The size is checked before writing, so input of exactly max bytes is returned but
            // one byte more throws; the stream is not closed here.
            if (output.size() + read > max) throw new IOException("size");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Resolves each path under root and joins the absolute results with commas; an empty list
     * yields an empty string, and one rejected path throws for the whole list.
     */
    public static String joinPaths(File root, List<String> relativePaths) throws IOException {
        StringBuilder result = new StringBuilder();
        for (String relativePath : relativePaths) {
            if (result.length() > 0) result.append(',');
            result.append(resolveSafePath(root, relativePath).getAbsolutePath());
        }
        return result.toString();
    }

    // Rejects any relative path that would escape the given root directory.
    public static File resolveSafePath(File root, String relativePath) throws IOException {
        if (!isSafeRelativePath(relativePath)) throw new SecurityException("path");
        File resolved = new File(root, relativePath);
        // Appending the separator keeps a root of /x/voices from matching /x/voices2, and a path
        // equal to root itself fails; canonical paths also follow symbolic links before the prefix
        // test.
        String prefix = root.getCanonicalPath() + File.separator;
        if (!resolved.getCanonicalPath().startsWith(prefix)) throw new SecurityException("path");
        return resolved;
    }

    /**
     * Writes the current zip entry to output, creating parent directories, and returns the number
     * of bytes written.
     */
    public static long copyEntryToFile(ZipInputStream zip, File output) throws IOException {
        File parent = output.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("storage");
        try (FileOutputStream stream = new FileOutputStream(output)) {
            byte[] buffer = new byte[65536];
            long written = 0L;
            int read;
            while ((read = zip.read(buffer)) != -1) {
                written += read;
                // The count is checked before each write, so no more than 251,658,240 bytes of one
                // entry reach disk.
                if (written > 251_658_240L) throw new SecurityException("file-size");
                stream.write(buffer, 0, read);
            }
            // Syncs the descriptor so the data is on storage before install hashes the file and
            // renames the directory.
            stream.getFD().sync();
            return written;
        }
    }

    /**
     * Streams the file through SHA-256 in 65,536-byte blocks so large model files are not held in
     * memory; the lowercase hex result is what install compares.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" rather than
            // a sign-extended value; each byte yields exactly two digits.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Any failure, from a missing manifest to a rejected path, returns null, so callers treat such
     * a directory as having no usable pack.
     */
    public static VoiceConfig readPack(File directory) {
        try {
            String text = new String(Files.readAllBytes(new File(directory, "manifest.json").toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(text);
            JSONObject payload = new JSONObject(root.getString("payload"));
            JSONObject config = payload.getJSONObject("config");
            String code = payload.getString("code");
            String engine = payload.getString("engine");
            List<String> languages = parseLanguages(engine, payload);
            // Supertonic packs map seven config fields to absolute paths under the pack directory.
            if ("sherpa-onnx-supertonic".equals(engine)) {
                // Required identity fields; a missing one makes the pack unusable.
                payload.getString("name");
                payload.getString("license");
                payload.getString("reviewer");
                String durationPredictor = resolveSafePath(directory, config.getString("durationPredictor")).getAbsolutePath();
                String textEncoder = resolveSafePath(directory, config.getString("textEncoder")).getAbsolutePath();
                String vectorEstimator = resolveSafePath(directory, config.getString("vectorEstimator")).getAbsolutePath();
                String vocoder = resolveSafePath(directory, config.getString("vocoder")).getAbsolutePath();
                String ttsJson = resolveSafePath(directory, config.getString("ttsJson")).getAbsolutePath();
                String unicodeIndexer = resolveSafePath(directory, config.getString("unicodeIndexer")).getAbsolutePath();
                String voiceStyle = resolveSafePath(directory, config.getString("voiceStyle")).getAbsolutePath();
                int speaker = config.optInt("speaker", 0);
                return new VoiceConfig(code, engine, durationPredictor, textEncoder, vectorEstimator, vocoder, ttsJson, unicodeIndexer, voiceStyle, speaker, languages);
            }
            String modelName = config.getString("model"), tokensName = config.getString("tokens");
            String dataDirName = config.optString("dataDir", ""), dictDirName = config.optString("dictDir", "");
            String lexiconName = config.optString("lexicon", "");
            File model = resolveSafePath(directory, modelName), tokens = resolveSafePath(directory, tokensName);
            // For other engines the model and tokens must exist as files, otherwise the pack
            // counts as not installed.
            if (!model.isFile() || !tokens.isFile()) return null;
            payload.getString("name");
            payload.getString("license");
            payload.getString("reviewer");
            String modelPath = model.getAbsolutePath(), tokensPath = tokens.getAbsolutePath();
            // Optional fields left empty stay empty strings rather than being resolved against the
            // pack directory.
            String dataDir = dataDirName.isEmpty() ? "" : resolveSafePath(directory, dataDirName).getAbsolutePath();
            String dictDir = dictDirName.isEmpty() ? "" : resolveSafePath(directory, dictDirName).getAbsolutePath();
            String lexicon = lexiconName.isEmpty() ? "" : resolveSafePath(directory, lexiconName).getAbsolutePath();
            // Rule files become comma-separated absolute paths; for example two FSTs give
            // "/.../a.fst,/.../b.fst".
            String ruleFsts = joinPaths(directory, parseRuleList("ruleFsts", config));
            String ruleFars = joinPaths(directory, parseRuleList("ruleFars", config));
            int speaker = config.optInt("speaker", 0);
            return new VoiceConfig(code, engine, modelPath, tokensPath, dataDir, dictDir, lexicon, ruleFsts, ruleFars, speaker, languages);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true at once if this exact license text was accepted before, keyed by its SHA-256
     * fingerprint; otherwise it blocks the calling thread while the prompt is shown.
     */
    public final boolean confirmLicense(File licenseFile)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        String licenseText;
        try (InputStream licenseInput = new FileInputStream(licenseFile)) {
            licenseText = new String(readLimited(licenseInput, 32768), StandardCharsets.UTF_8);
        }
        String fingerprint = toHex(MessageDigest.getInstance("SHA-256")
                .digest(licenseText.getBytes(StandardCharsets.UTF_8)));
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        if (preferences.getBoolean("openrail-m-" + fingerprint, false)) return true;
        // Prompt text is Russian when the device default language is "ru", and English otherwise.
        boolean russian = "ru".equals(Locale.getDefault().getLanguage());
        String title = russian
                ? "Лицензия голоса Supertonic · OpenRAIL-M"
                : "Supertonic voice license · OpenRAIL-M";
        String agree = russian ? "Согласиться и установить" : "Agree and install";
        String cancel = russian ? "Отмена" : "Cancel";
        String body = russian
                ? "Я принимаю ограничения OpenRAIL-M и буду использовать модель только в рамках её лицензии."
                : "I agree to the OpenRAIL-M restrictions and will use this model only as allowed by its license.";
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean accepted = new AtomicBoolean(false);
        // The prompt runs on the UI thread; this thread waits up to five minutes for the answer.
        activity.runOnUiThread(new LicenseConsentPrompt(this, body, title, licenseText, agree, cancel, latch, accepted, fingerprint));
        // If five minutes pass without an answer, the wait ends and the flag is returned as it
        // stands, which is false unless the prompt has set it.
        latch.await(5L, TimeUnit.MINUTES);
        return accepted.get();
    }

    /**
     * All work happens in a fresh temporary directory that the finally block deletes unless it was
     * renamed into place.
     */
    public final void install(InputStream archive) throws LanguageException, IOException,
            InterruptedException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, JSONException {
        File target = new File(voicesDir, ".incoming-" + System.nanoTime());
        if (!target.mkdir()) throw new IOException("temp");
        HashSet<String> entries = new HashSet<>();
        try {
            String manifest = null;
            long total = 0;
            int assets = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(archive))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Backslashes are normalized first, so "model\a.onnx" is checked and
                    // deduplicated as "model/a.onnx"; directory entries and repeated names are
                    // rejected.
                    String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
                    if (entry.isDirectory() || !entries.add(name)) throw new SecurityException("entry");
                    // The manifest is kept in memory, up to 2,097,152 bytes, and written to disk
                    // only after every check passes.
                    if ("manifest.json".equals(name)) {
                        if (manifest != null) throw new SecurityException("manifest");
                        byte[] value = readLimited(zip, 2_097_152);
                        manifest = new String(value, StandardCharsets.UTF_8);
                        total += value.length;
                    } else if (name.startsWith("model/") && isSafeRelativePath(name.substring(6))) {
                        if (++assets > 2400) throw new SecurityException("files");
                        total += copyEntryToFile(zip, resolveSafePath(target, name.substring(6)));
                    } else throw new SecurityException("entry");
                    // The running total counts the manifest and all assets and is checked after
                    // each entry against 293,601,280 bytes.
                    if (total > 293_601_280L) throw new SecurityException("total");
                    zip.closeEntry();
                }
            }
            if (manifest == null) throw new SecurityException("manifest");
            JSONObject root = new JSONObject(manifest);
            // The envelope must be schema 1 with the ECDSA-P256-SHA256 algorithm before its
            // signature is examined.
            if (root.getInt("schema") != 1 || !"ECDSA-P256-SHA256".equals(root.getString("algorithm"))) {
                throw new SecurityException("envelope");
            }
            String payload = root.getString("payload"), signature = root.getString("signature");
            boolean valid = false;
            // Signatures over 256 characters count as invalid without decoding; the verified bytes
            // are the payload string's UTF-8 form exactly as stored.
            if (signature.length() <= 256) {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                verifier.update(payload.getBytes(StandardCharsets.UTF_8));
                valid = verifier.verify(Base64.getDecoder().decode(signature));
            }
            if (!valid) throw new SecurityException("signature");
            JSONObject metadata = new JSONObject(payload);
            String code = metadata.getString("code"), engine = metadata.getString("engine");
            // Code must be two or three lowercase letters, version at least 1, engine one of the
            // two known names, and name, license and reviewer non-blank strings within their
            // limits.
            if (metadata.getInt("schema") != 1 || !code.matches("[a-z]{2,3}") || metadata.getInt("version") < 1
                    || (!"sherpa-onnx-vits".equals(engine) && !"sherpa-onnx-supertonic".equals(engine))
                    || !isBoundedString(80, metadata.get("name"))
                    || !isBoundedString(200, metadata.get("license"))
                    || !isBoundedString(160, metadata.get("reviewer"))) {
                throw new SecurityException("identity");
            }
            JSONObject config = metadata.getJSONObject("config");
            // Called only to reject a bad languages array; readPack rebuilds the list later.
            parseLanguages(engine, metadata);
            HashSet<String> required = new HashSet<>();
            // Collects every config path that must appear in the file list; dataDir and dictDir
            // are directories, so they are checked for existence instead of being added.
            if (!"sherpa-onnx-supertonic".equals(engine)) {
                String model = config.getString("model"), tokens = config.getString("tokens");
                String dataDir = config.optString("dataDir", ""), dictDir = config.optString("dictDir", "");
                String lexicon = config.optString("lexicon", "");
                List<String> ruleFsts = parseRuleList("ruleFsts", config);
                List<String> ruleFars = parseRuleList("ruleFars", config);
                if (!isSafeRelativePath(model) || !isSafeRelativePath(tokens)
                        || (!dataDir.isEmpty() && !isSafeRelativePath(dataDir))
                        || (!dictDir.isEmpty() && !isSafeRelativePath(dictDir))
                        || (!lexicon.isEmpty() && !isSafeRelativePath(lexicon)) || config.optInt("speaker", 0) < 0) {
                    throw new SecurityException("config");
                }
                required.add(model);
                required.add(tokens);
                if (!lexicon.isEmpty()) required.add(lexicon);
                if ((!dataDir.isEmpty() && !new File(target, dataDir).isDirectory())
                        || (!dictDir.isEmpty() && !new File(target, dictDir).isDirectory())) {
                    throw new SecurityException("config");
                }
                required.addAll(ruleFsts);
                required.addAll(ruleFars);
            } else {
                for (String field : new String[] { "durationPredictor", "textEncoder", "vectorEstimator", "vocoder", "ttsJson", "unicodeIndexer", "voiceStyle" }) {
                    String path = config.getString(field);
                    if (!isSafeRelativePath(path)) throw new SecurityException("config");
                    required.add(path);
                }
            }
            JSONArray files = metadata.getJSONArray("files");
            // Between 2 and 2400 files; the counts must agree, so the archive held exactly the
            // listed number of assets plus the manifest.
            if (files.length() < 2 || files.length() > 2400 || assets != files.length()
                    || entries.size() != files.length() + 1) {
                throw new SecurityException("files");
            }
            HashSet<String> inventory = new HashSet<>();
            for (int index = 0; index < files.length(); index++) {
                JSONObject item = files.getJSONObject(index);
                String path = item.getString("path"), checksum = item.getString("sha256");
                long size = item.getLong("bytes");
                // Each listed file needs a distinct allowed path, a 64-character lowercase hex
                // digest and a size from 1 to 251,658,240 bytes, and the extracted file must match
                // both size and digest.
                if (!isSafeRelativePath(path) || !checksum.matches("[a-f0-9]{64}") || !inventory.add(path)
                        || size < 1 || size > 251_658_240L) throw new SecurityException("file");
                File extracted = resolveSafePath(target, path);
                if (!extracted.isFile() || extracted.length() != size
                        || !checksum.equals(sha256Hex(extracted))) throw new SecurityException("digest");
            }
            // Every path the config names must be among the verified files; a config naming
            // tokens.txt fails unless tokens.txt is in the file list.
            if (!inventory.containsAll(required)) throw new SecurityException("config-files");
            // An OpenRAIL-M license requires the license text in the pack and the user's consent;
            // refusal or timeout throws LanguageException and the temporary directory is removed.
            if ("OpenRAIL-M".equalsIgnoreCase(metadata.optString("license"))) {
                if (!inventory.contains("MODEL_LICENSE.txt")) throw new SecurityException("license");
                if (!confirmLicense(resolveSafePath(target, "MODEL_LICENSE.txt"))) throw new LanguageException();
            }
            // Written after all checks, since readPack and statusJson read this file from the
            // installed directory.
            Files.write(new File(target, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
            // An older backup is cleared, the current pack moves to ".old-" plus the code, and the
            // new directory takes its name; if that rename fails, the backup is moved back before
            // throwing.
            File destination = new File(voicesDir, code), previous = new File(voicesDir, ".old-" + code);
            if (previous.exists()) deleteRecursively(previous);
            if (destination.exists() && !destination.renameTo(previous)) throw new IOException("replace");
            if (!target.renameTo(destination)) {
                if (previous.exists()) previous.renameTo(destination);
                throw new IOException("install");
            }
            // The backup is removed only after the new pack is in place; error is cleared and the
            // listener receives fresh status.
            deleteRecursively(previous);
            error = "";
            notifyStatus();
        } finally {
            // After a successful rename target no longer exists, so this removes only a failed or
            // rejected install.
            if (target.exists()) deleteRecursively(target);
        }
    }

    public static void deleteRecursively(File target) {
        // Children go first because File.delete fails on a non-empty directory; if listFiles
        // returns null the delete is still attempted, and failures are ignored.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

    public final VoiceConfig findPack(String code) {
        // Codes other than two or three lowercase letters return null without touching the disk.
        if (code == null || !code.matches("[a-z]{2,3}")) return null;
        VoiceConfig exact = readPack(new File(voicesDir, code));
        if (exact != null) return exact;
        // With no exact pack, a supertonic pack that lists the code is used, so a request for "fr"
        // can resolve to a multi-language pack; the first match in listing order wins.
        File[] packs = voicesDir.listFiles(new LocaleDirectoryFilter(2));
        if (packs != null) {
            for (File pack : packs) {
                VoiceConfig candidate = readPack(pack);
                if (candidate != null && "sherpa-onnx-supertonic".equals(candidate.engine) && candidate.languages.contains(code)) return candidate;
            }
        }
        return null;
    }

    public final void notifyStatus() {
        // Sends statusJson to the activity through the listener; nothing happens when no listener
        // was given.
        if (listener != null) listener.activity.onNeuralVoicesEvent(statusJson());
    }

    /**
     * Builds an object with busy, error, installed, engine and abi; directories whose manifest
     * fails to parse or that readPack rejects are left out silently.
     */
    public final String statusJson() {
        try {
            JSONArray list = new JSONArray();
            File[] directories = voicesDir.listFiles(new LocaleDirectoryFilter(1));
            if (directories != null) for (File directory : directories) try {
                String text = new String(Files.readAllBytes(new File(directory, "manifest.json").toPath()), StandardCharsets.UTF_8);
                JSONObject root = new JSONObject(text);
                JSONObject payload = new JSONObject(root.getString("payload"));
                JSONObject entry = new JSONObject();
                VoiceConfig config = readPack(directory);
                if (config == null) continue;
                entry.put("code", payload.getString("code"));
                entry.put("name", payload.getString("name"));
                entry.put("version", payload.getInt("version"));
                entry.put("reviewer", payload.getString("reviewer"));
                entry.put("license", payload.getString("license"));
                entry.put("engine", payload.getString("engine"));
                entry.put("languages", new JSONArray(config.languages));
                list.put(entry);
            } catch (Exception ignored) {}
            JSONObject result = new JSONObject();
            result.put("busy", busy);
            result.put("error", error);
            result.put("installed", list);
            result.put("engine", "Sherpa-ONNX 1.13.2");
            result.put("abi", "arm64-v8a");
            return result.toString();
        } catch (Exception ignored) {
            // Fallback used only if building the result object itself fails.
            return "{\"busy\":false,\"error\":\"status\",\"installed\":[]}";
        }
    }
}
