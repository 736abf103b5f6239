/*
 * Installs voice packs under app storage once their ECDSA P-256 signature checks against a public
 * key read from the app's assets, and reports the installed set as JSON. installPack unpacks an
 * archive into a fresh folder and checks the signed envelope, then the manifest fields and each
 * listed clip's size and SHA-256. Only then does it swap that folder in under the language code,
 * keeping the previous pack until the swap succeeds. On success pushStatus hands buildStatus
 * output, built from each pack's stored manifest, to the activity.
 */
package app.teacher.languages;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import archive.PackExtractor;

/**
 * Verifies signed voice packs and installs them through a staging directory and a rename.
 */
public final class VoicePackManager {
    public volatile HttpsURLConnection connection;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Reported as the busy flag in the status JSON.
     */
    public volatile boolean busy = false;
    /**
     * Reported as the error text in status; cleared after a successful install.
     */
    public String lastError = "";
    public final MainActivityCallback listener;
    public final File packsDir;
    public final PublicKey publicKey;

    public VoicePackManager(MainActivity activity, MainActivityCallback listener) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.listener = listener;
        packsDir = new File(activity.getFilesDir(), "voice-packs");
        if (!packsDir.isDirectory() && !packsDir.mkdirs()) throw new IOException("voices");
        // The PEM asset is read in chunks and rejected once the total would pass 8192 bytes,
        // before the oversized chunk is written.
        try (InputStream input = activity.getAssets().open("language-packs-public.pem")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int size; (size = input.read(buffer)) != -1; ) {
                if (output.size() + size > 8192) throw new IOException("size");
                output.write(buffer, 0, size);
            }
            // Removing the armour lines and all whitespace leaves the base64 body, whose decoded
            // bytes are an X.509 SubjectPublicKeyInfo for an EC key.
            String pem = new String(output.toByteArray(), StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    /**
     * Children go before their folder because File.delete fails on a non-empty directory; delete
     * failures are ignored, and listFiles may return null on an I/O error.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder builder = new StringBuilder(digest.length * 2);
        // Masking with 0xff keeps each byte unsigned, so byte -1 prints as "ff"; the 32 digest
        // bytes give 64 lowercase hex characters.
        for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    public static boolean isBoundedText(int maxLength, Object value) {
        // Blank values fail after trimming, but the limit counts the untrimmed string, so 81
        // characters fail a limit of 80 even if some are spaces.
        return value instanceof String && !((String) value).trim().isEmpty() && ((String) value).length() <= maxLength;
    }

    public final void installPack(InputStream input) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException {
        // Staging sits inside packsDir so the final rename stays in one directory; if a folder of
        // that name already exists, mkdir fails and the install aborts with "temp".
        File staging = new File(packsDir, ".incoming-" + System.nanoTime());
        if (!staging.mkdir()) throw new IOException("temp");
        try {
            ExtractedPack extracted = PackExtractor.extract(input, staging);
            String envelopeText = extracted.manifest;
            if (envelopeText == null) throw new SecurityException("manifest");
            JSONObject envelope = new JSONObject(envelopeText);
            // Only schema 1 with the ECDSA-P256-SHA256 algorithm is accepted.
            if (envelope.getInt("schema") != 1 || !"ECDSA-P256-SHA256".equals(envelope.getString("algorithm"))) throw new SecurityException("envelope");
            String payload = envelope.getString("payload");
            String signatureText = envelope.getString("signature");
            boolean signatureValid;
            // Signature strings over 256 characters are refused before decoding; the signature
            // covers the UTF-8 bytes of the payload string as stored, and the payload is parsed
            // only after it verifies.
            if (signatureText.length() > 256) {
                signatureValid = false;
            } else {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                verifier.update(payload.getBytes(StandardCharsets.UTF_8));
                signatureValid = verifier.verify(Base64.getDecoder().decode(signatureText));
            }
            if (!signatureValid) throw new SecurityException("signature");
            JSONObject manifest = new JSONObject(payload);
            String code = manifest.getString("code");
            // The code becomes the install folder name, so it is limited to two or three lowercase
            // letters.
            if (manifest.getInt("schema") != 1 || !code.matches("[a-z]{2,3}") || manifest.getInt("version") < 1 || !isBoundedText(80, manifest.get("name")) || !isBoundedText(160, manifest.get("license")) || !isBoundedText(160, manifest.get("reviewer"))) throw new SecurityException("identity");
            JSONArray clips = manifest.getJSONArray("clips");
            // Between 1 and 600 clips are allowed, and the extracted count must be exactly one
            // more than the clip count, e.g. 40 clips need a count of 41.
            if (clips.length() < 1 || clips.length() > 600 || extracted.count != clips.length() + 1) throw new SecurityException("clips");
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < clips.length(); i++) {
                JSONObject clip = clips.getJSONObject(i);
                String id = clip.getString("id");
                String digest = clip.getString("sha256");
                long bytes = clip.getLong("bytes");
                // Each clip needs a 64-hex id and digest, an id not seen before, and a declared
                // size from 4 bytes to 2 MiB, 2097152 bytes; the file length is compared before
                // the file is read and hashed.
                if (!id.matches("[0-9a-f]{64}") || !digest.matches("[0-9a-f]{64}") || !ids.add(id) || bytes < 4 || bytes > 2 * 1024L * 1024L) throw new SecurityException("clip");
                File clipFile = new File(staging, id + ".ogg");
                if (!clipFile.isFile() || clipFile.length() != bytes || !digest.equals(sha256Hex(Files.readAllBytes(clipFile.toPath())))) throw new SecurityException("digest");
            }
            // The whole signed envelope, not only the payload, is saved as manifest.json, which
            // buildStatus later reads back.
            Files.write(new File(staging, "manifest.json").toPath(), envelopeText.getBytes(StandardCharsets.UTF_8));
            File target = new File(packsDir, code);
            File old = new File(packsDir, ".old-" + code);
            // A leftover .old- folder is cleared first; the current pack is then moved aside
            // rather than deleted so it can be restored.
            if (old.exists()) deleteRecursively(old);
            if (target.exists() && !target.renameTo(old)) throw new IOException("replace");
            if (!staging.renameTo(target)) {
                // Put the previous pack back when the new one cannot be moved in.
                if (old.exists()) old.renameTo(target);
                throw new IOException("install");
            }
            // Success clears lastError and publishes status; failures propagate as exceptions
            // without setting lastError.
            deleteRecursively(old); lastError = ""; pushStatus();
        } finally { if (staging.exists()) deleteRecursively(staging); }
    }

    public final void pushStatus() {
        // Without a listener nothing is sent.
        if (listener == null) return;
        final String payload = buildStatus();
        listener.activity.onVoicePacksEvent(payload);
    }

    public final String buildStatus() {
        try {
            JSONArray languages = new JSONArray();
            File[] directories = packsDir.listFiles(new LocaleDirectoryFilter(3));
            if (directories != null) for (File directory : directories) {
                try {
                    JSONObject envelope = new JSONObject(new String(Files.readAllBytes(new File(directory, "manifest.json").toPath()), StandardCharsets.UTF_8));
                    JSONObject manifest = new JSONObject(envelope.getString("payload"));
                    JSONObject item = new JSONObject();
                    item.put("code", manifest.getString("code"));
                    item.put("name", manifest.getString("name"));
                    item.put("version", manifest.getInt("version"));
                    item.put("clips", manifest.getJSONArray("clips").length());
                    item.put("reviewer", manifest.getString("reviewer"));
                    languages.put(item);
                } catch (Exception ignored) { }
            }
            JSONObject status = new JSONObject();
            status.put("busy", busy);
            status.put("error", lastError);
            status.put("installed", languages);
            return status.toString();
        } catch (Exception error) {
            return "{\"busy\":false,\"error\":\"status\",\"installed\":[]}";
        }
    }
}
