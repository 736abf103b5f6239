/*
 * Downloads, verifies and removes the part files of one model under ModelStore's models directory,
 * reporting through the store's phase, percent and error fields. Downloading hashes every part
 * already on disk and validates the declared sizes and free space. It then fetches each missing
 * part over HTTPS into a temporary file, gunzips it if needed, verifies its SHA-256 and renames it
 * into place. A complete marker file is written once all parts are present. Both paths poll
 * cancelled and closed between steps, and end by clearing busy and pushing status.
 */
package app.teacher.languages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import files.ModelPartFiles;

//  Kind 0 downloads and verifies the parts of one model; any other kind removes them.
public final class ModelDownloader implements Runnable {

    public final int kind;

    public final ModelStore modelStore;
    public final String modelId;

    public ModelDownloader(ModelStore modelStore, String modelId, int kind) { this.kind = kind;
this.modelStore = modelStore;
this.modelId = modelId; }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                        // Removal deletes the complete marker before the parts, then each
                        // installed part plus any leftover .part and .download files. Only a
                        // failed delete of an existing installed part counts as an error.
                        downloadParts(); return; default: try { File dir = new File(modelStore.modelsDir, modelId);
                modelStore.getParts(modelId); new File(dir, "complete").delete(); for (String part : modelStore.getParts(modelId)) {
                    File installed = modelStore.partFile(modelId, part);
                    if (installed.exists() && !installed.delete()) throw new IOException("storage");
                    new File(dir, part + ".part").delete();
                    new File(dir, part + ".download").delete();
                }
                // File.delete removes only an empty directory, so any other file left in dir keeps
                // the folder without changing the removed outcome.
                dir.delete(); modelStore.phase = "removed"; modelStore.error = ""; }
        catch (Exception e) { modelStore.phase = "error"; modelStore.error = "storage"; }
        finally { modelStore.busy.set(false); modelStore.pushStatus(); } }
        }

    /**
     * Results are reported only through modelStore fields. Every exception is turned into an error
     * code in the catch at the end.
     */
    private void downloadParts() {
            try {
                // ModelPartFiles.ensurePart runs for every part before any hashing, with a
                // cancellation check before each call.
                JSONObject parts = modelStore.models.getJSONObject(modelId); ArrayList<String> ids = modelStore.getParts(modelId); HashSet<String> ready = new HashSet<>(); long[] expected = new long[ids.size()], transfer = new long[ids.size()]; boolean[] gzip = new boolean[ids.size()], verified = new boolean[ids.size()]; for (String id : ids) { if (modelStore.cancelled || modelStore.closed) throw new IOException("cancelled"); ModelPartFiles.ensurePart(new File(modelStore.modelsDir, modelId), id); }
                for (int i = 0; i < ids.size(); ++i) {
                    if (modelStore.cancelled || modelStore.closed) throw new IOException("cancelled");
                    // downloadSize defaults to size, and a part counts as gzip only when
                    // compression is exactly gzip. A part whose file already matches its size and
                    // expectedSha256Hash is marked ready and skipped later.
                    String id = ids.get(i); JSONObject part = parts.getJSONObject(id); expected[i] = part.getLong("size"); transfer[i] = part.optLong("downloadSize", expected[i]); gzip[i] = "gzip".equals(part.optString("compression", "")); verified[i] = ModelPartFiles.verifyHash(modelStore.partFile(modelId, id), part.getLong("size"), part.getString("expectedSha256Hash"));
                    if (verified[i]) ready.add(id);
                }
                // Between one and six parts are accepted.
                long total = 0, done = 0, needed = 0, largestTransfer = 0; int missing = 0; if (ids.size() < 1 || ids.size() > 6) throw new IllegalArgumentException("parts");
                for (int i = 0; i < ids.size(); ++i) {
                    // Each size must be 1 to 157,286,400 bytes (150 MiB). An uncompressed part
                    // must have equal stored and transfer sizes.
                    if (expected[i] < 1 || expected[i] > 157_286_400L || transfer[i] < 1 || transfer[i] > 157_286_400L || (!gzip[i] && expected[i] != transfer[i])) throw new IllegalArgumentException("size");
                    // Progress counts transfer bytes, while the space estimate uses unpacked
                    // sizes.
                    total += transfer[i]; if (verified[i]) done += transfer[i]; else { ++missing; needed += expected[i];
                     if (gzip[i]) largestTransfer = Math.max(largestTransfer, transfer[i]); }
                }
                // Parts are fetched one at a time, so only the largest gzip download is added to
                // the unpacked sizes, plus 20,971,520 bytes (20 MiB) of margin. Example: missing
                // parts of 100 MiB and 50 MiB, where the second is gzipped from 30 MiB, need 150 +
                // 30 + 20 = 200 MiB.
                long required = missing == 0 ? 0 : needed + largestTransfer + 20_971_520L;
                if (modelStore.cancelled || modelStore.closed) throw new IOException("cancelled"); if (modelStore.modelsDir.getUsableSpace() < required) throw new IOException("space");
                File dir = new File(modelStore.modelsDir, modelId); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage");
                // When every part already verifies, the marker is created if absent and the phase
                // becomes ready without any network access.
                File marker = new File(dir, "complete"); if (missing == 0) { if (marker.exists() && !marker.isFile()) throw new IOException("storage"); if (!marker.isFile() && !marker.createNewFile()) throw new IOException("storage"); modelStore.phase = "ready";
                // Otherwise the marker is removed before fetching so a partial set is not left
                // marked complete. The starting percent comes from verified transfer bytes; for
                // example, done 40 of total 160 gives 25.
                modelStore.percent = 100; return; } if (marker.exists() && !marker.delete()) throw new IOException("storage"); modelStore.percent = (int)(100 * done / total); modelStore.pushStatus(); for (String id : ids) {
                    // Only empty or gzip compression is accepted; anything else throws
                    // SecurityException and ends as a verification error.
                    if (modelStore.cancelled || modelStore.closed) throw new IOException("cancelled"); JSONObject part = parts.getJSONObject(id); long partSize = part.getLong("size"), transferExpected = part.optLong("downloadSize", partSize); File file = modelStore.partFile(modelId, id); if (ready.contains(id)) continue; String compression = part.optString("compression", ""); boolean packed = "gzip".equals(compression); if (!compression.isEmpty() && !packed) throw new SecurityException("compression");
                    URL source = new URL(part.getString("name"));
                    // The source must be an https URL with a host and no user info, query or
                    // fragment.
                    if (!"https".equals(source.getProtocol()) || source.getHost().isEmpty() || source.getUserInfo() != null || source.getQuery() != null || source.getRef() != null) throw new SecurityException("origin");
                    File packedTarget = new File(dir, id + ".download"); File temp = new File(dir, id + ".part"); HttpsURLConnection connection = (HttpsURLConnection) source.openConnection(); modelStore.connection = connection; connection.setConnectTimeout(15_000);
                    // Redirects are not followed and identity encoding is requested, so a redirect
                    // status fails the 200 check below as a network error.
                    connection.setReadTimeout(30_000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "identity");
                    try { if (connection.getResponseCode() != 200) throw new IOException("network");
                        try (InputStream response = connection.getInputStream(); InputStream input = ModelPartFiles.decodeStream(response, connection.getContentEncoding())) {
                            // A gzip part is first saved to id.download and checked against
                            // downloadSha256 before being unpacked into id.part. The progress
                            // listener starts from the bytes already done out of total.
                            ModelPartFiles.copyTo(input, packed ? packedTarget : temp, transferExpected, new ModelCopyCancelGate(modelStore, 0), new DownloadProgressListener(modelStore, done, total));
                        }
                        if (packed) {
                            if (!ModelPartFiles.verifyHash(packedTarget, transferExpected, part.getString("downloadSha256"))) throw new SecurityException("packed hash");
                            try (InputStream input = new GZIPInputStream(new FileInputStream(packedTarget))) { ModelPartFiles.copyTo(input, temp, partSize, new ModelCopyCancelGate(modelStore, 1), new NoOpProgressListener()); }
                        }
                        // The unpacked file is hashed against expectedSha256Hash before any
                        // rename, and cancellation is checked once more before the part is
                        // installed.
                        if (!ModelPartFiles.verifyHash(temp, part.getLong("size"), part.getString("expectedSha256Hash"))) throw new SecurityException("hash"); if (modelStore.cancelled || modelStore.closed) throw new IOException("cancelled");
                        // done grows by the transfer size, the same unit total is counted in.
                        if (file.exists() && !file.delete()) throw new IOException("storage"); if (!temp.renameTo(file)) throw new IOException("storage"); done += transferExpected;
                    } finally { connection.disconnect(); modelStore.connection = null; temp.delete(); packedTarget.delete(); }
                } if (modelStore.cancelled || modelStore.closed) throw new IOException("cancelled");
                // createNewFile fails if the file exists; the marker was deleted before fetching,
                // so here it is freshly created.
                if (!marker.createNewFile()) throw new IOException("storage"); modelStore.phase = "ready"; modelStore.percent = 100;
            } catch (Exception e) { modelStore.phase = "error";
                    // A set cancelled flag takes precedence over every exception type, so an abort
                    // that surfaces as an I/O failure still reports cancelled. Any message other
                    // than space or storage maps to network.
                    modelStore.error = modelStore.cancelled ? "cancelled" : e instanceof SecurityException ? "verification" : "space".equals(e.getMessage()) ? "space" : "storage".equals(e.getMessage()) ? "storage" : "network"; } finally { modelStore.busy.set(false); modelStore.pushStatus(); }
        }
}
