/*
 * Keeps recorded voice clips under a voice-drafts folder, one subfolder per language code, and
 * names each clip by a hash of code and prompt text. It packs these clips into a zip draft.
 * exportDraft validates the identity fields and the prompt list and collects the existing Ogg
 * recordings for the prompts. It then writes a draft.json manifest followed by one audio entry per
 * recorded clip.
 */
package app.teacher.languages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceDraftStore {
    /**
     * Clips outside 128 bytes to 2 MiB are not treated as recordings.
     */
    private static final long MAX_VOICE_BYTES = 2097152L;
    /**
     * Running total for one export; passing 64 MiB aborts it.
     */
    private static final long MAX_DRAFT_BYTES = 67108864L;
    public final File draftsDir;

    public VoiceDraftStore(File root) throws IOException {
        draftsDir = new File(root, "voice-drafts");
        if (!draftsDir.isDirectory() && !draftsDir.mkdirs()) {
            throw new IOException("drafts");
        }
    }

    public static String clipHash(String key, String text) throws NoSuchAlgorithmException {
        // Text is NFC-normalized before hashing, so composed and decomposed forms of the same
        // prompt map to the same clip. The newline keeps code and text apart.
        byte[] value = MessageDigest.getInstance("SHA-256").digest((key + "\n" + Normalizer.normalize(text, Normalizer.Form.NFC)).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(value.length * 2);
        // Masking with 255 keeps negative bytes as two hex digits, giving 64 lowercase characters
        // in all.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    /**
     * exportDraft passes the text "x" so that only the code is checked.
     */
    public static boolean isValidKey(String key, String text) {
        return key != null && key.matches("[a-z]{2,3}") && text != null
                && !text.trim().isEmpty() && text.length() <= 2000;
    }

    public static boolean isOggFile(File file) {
        if (!file.isFile() || file.length() < 128 || file.length() > MAX_VOICE_BYTES) return false;
        try (InputStream in = new FileInputStream(file)) {
            byte[] signature = new byte[4];
            // A short read counts as invalid; only the four-byte OggS marker passes.
            return in.read(signature) == 4 && signature[0] == 'O' && signature[1] == 'g'
                    && signature[2] == 'g' && signature[3] == 'S';
        } catch (Exception ignored) { return false; }
    }

    public static JSONArray parsePrompts(String text) throws JSONException {
        JSONArray result = new JSONArray(text);
        // Accepts 1 to 240 prompts. Duplicates are judged after normalization, so two spellings
        // that normalize alike are rejected.
        if (result.length() < 1 || result.length() > 240) throw new SecurityException("prompts");
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < result.length(); i++) {
            String prompt = Normalizer.normalize(result.getString(i), Normalizer.Form.NFC);
            if (prompt.trim().isEmpty() || prompt.length() > 2000 || !seen.add(prompt)) {
                throw new SecurityException("prompt");
            }
        }
        return result;
    }

    public void exportDraft(String code, String name, String license, String reviewedBy, String json, OutputStream output) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!isValidKey(code, "x") || name == null || name.trim().isEmpty() || name.length() > 80
                || license == null || license.trim().isEmpty() || license.length() > 160
                || reviewedBy == null || reviewedBy.trim().isEmpty() || reviewedBy.length() > 160) {
            throw new SecurityException("identity");
        }
        JSONArray prompts = parsePrompts(json);
        JSONArray clips = new JSONArray();
        ArrayList<File> audio = new ArrayList<>();
        long bytes = 0;
        for (int index = 0; index < prompts.length(); index++) {
            String text = Normalizer.normalize(prompts.getString(index), Normalizer.Form.NFC);
            File recording = clipFile(code, text);
            // Prompts without a valid recording are skipped, so a draft may be partial.
            if (!isOggFile(recording)) continue;
            bytes += recording.length();
            // The cap applies to the sum so far, so the export fails at the first clip that pushes
            // the total past 64 MiB.
            if (bytes > MAX_DRAFT_BYTES) throw new SecurityException("size");
            String hash = clipHash(code, text);
            JSONObject clip = new JSONObject();
            clip.put("text", text);
            clip.put("file", "audio/" + hash + ".ogg");
            clips.put(clip);
            audio.add(recording);
        }
        if (audio.isEmpty()) throw new SecurityException("empty");
        JSONObject manifest = new JSONObject();
        manifest.put("schema", 1);
        manifest.put("kind", "teachervoice-draft");
        manifest.put("code", code);
        manifest.put("version", 1);
        manifest.put("name", name);
        manifest.put("license", license);
        manifest.put("reviewer", reviewedBy);
        // For 240 prompts with 200 recordings, complete is false, expected is 240 and recorded is
        // 200.
        manifest.put("complete", audio.size() == prompts.length());
        manifest.put("expected", prompts.length());
        manifest.put("recorded", audio.size());
        manifest.put("clips", clips);
        // Closing the zip stream also closes the caller's output.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
            byte[] data = (manifest.toString(2) + "\n").getBytes(StandardCharsets.UTF_8);
            zip.putNextEntry(new ZipEntry("draft.json"));
            zip.write(data);
            zip.closeEntry();
            byte[] buffer = new byte[32 * 1024];
            for (int index = 0; index < audio.size(); index++) {
                // clips and audio were filled together, so the same index gives each recording its
                // entry name audio/<hash>.ogg.
                zip.putNextEntry(new ZipEntry(clips.getJSONObject(index).getString("file")));
                try (InputStream source = new BufferedInputStream(new FileInputStream(audio.get(index)))) {
                    for (int read; (read = source.read(buffer)) != -1; ) zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
    }

    public File clipFile(String code, String text) throws IOException, NoSuchAlgorithmException {
        // Validating the code limits the folder name to 2 or 3 lowercase letters before it touches
        // the file system. The folder is created on first use.
        if (!isValidKey(code, text)) throw new SecurityException("prompt");
        File folder = new File(draftsDir, code);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("storage");
        return new File(folder, clipHash(code, text) + ".ogg");
    }
}
