package app.teacher.languages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bundled translation-model catalog and the download state of its models.
 */
public final class ModelStore {
    public final MainActivityCallback listener;
    // Catalog from assets/models.json: model id -> part id -> part description.
    public final JSONObject models;
    public final File modelsDir;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean busy = new AtomicBoolean();
    public volatile boolean cancelled, closed;
    public volatile HttpsURLConnection connection;
    public volatile String phase = "idle", error = "", modelId = "";
    public volatile int percent;

    /**
     * Reads the bundled catalog and creates the models directory; either failure fails
     * construction, which aborts startup.
     */
    public ModelStore(MainActivity activity, MainActivityCallback listener) throws IOException, JSONException {
        this.listener = listener;
        try (InputStream input = activity.getAssets().open("models.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int size; (size = input.read(buffer)) != -1; ) output.write(buffer, 0, size);
            models = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        modelsDir = new File(activity.getFilesDir(), "translation-models");
        if (!modelsDir.isDirectory() && !modelsDir.mkdirs()) throw new IOException("models");
    }

    // An id is valid when it is four lowercase letters and a catalog key; anything else throws.
    public final void checkModelId(String id) {
        if (id == null || !id.matches("[a-z]{4}") || !models.has(id)) throw new IllegalArgumentException("model");
    }

    // Part ids in catalog order. Unknown ids throw, which also guards removal paths.
    public final ArrayList<String> getParts(String id) throws JSONException {
        checkModelId(id);
        ArrayList<String> parts = new ArrayList<>();
        for (Iterator<String> keys = models.getJSONObject(id).keys(); keys.hasNext(); ) parts.add(keys.next());
        return parts;
    }

    // Only catalog parts resolve, so the complete marker and temp files are never served.
    public final File partFile(String id, String part) throws JSONException {
        if (!getParts(id).contains(part)) throw new IllegalArgumentException("part");
        return new File(new File(modelsDir, id), part);
    }

    public final boolean isInstalled(String id) {
        try {
            checkModelId(id);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return new File(new File(modelsDir, id), "complete").isFile();
    }

    public final String statusJson() {
        try {
            JSONArray installed = new JSONArray();
            for (Iterator<String> keys = models.keys(); keys.hasNext(); ) {
                String id = keys.next();
                if (isInstalled(id)) installed.put(id);
            }
            JSONObject status = new JSONObject();
            status.put("busy", busy.get());
            status.put("phase", phase);
            status.put("error", error);
            status.put("percent", percent);
            status.put("model", modelId);
            status.put("installed", installed);
            return status.toString();
        } catch (Exception e) {
            return "{\"busy\":false,\"error\":\"status\",\"installed\":[]}";
        }
    }

    public final void pushStatus() {
        listener.activity.onModelsEvent(statusJson());
    }
}
