package app.teacher.languages;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Neural speech from installed voice packs. Each request gets a number; only the newest one is
 * current, and cancel() makes none current. Synthesis runs on the single-thread executor, the WAV
 * goes to MainActivity.playNeuralFile, and a failed request calls its SynthesisCallback.
 */
public final class TtsEngine {
    public final LanguagePackInstaller2 host;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean closed;
    private final File cacheDir;
    private final AtomicLong requests = new AtomicLong();
    // Touched only on the executor thread.
    private OfflineTts loaded;
    private String loadedKey;

    public TtsEngine(LanguagePackInstaller2 host, File cacheDir) {
        this.host = host;
        this.cacheDir = cacheDir;
    }

    /**
     * Returns false when synthesis cannot start (closed, blank text, no pack, executor shut down);
     * the caller then uses system speech at once.
     */
    public boolean synthesize(String text, String packId, float rate, String id, SynthesisCallback sink) {
        if (closed || text == null || text.trim().isEmpty() || host == null) return false;
        VoiceConfig voice = host.findPack(packId);
        if (voice == null) return false;
        long request = requests.incrementAndGet();
        try {
            executor.execute(() -> generate(request, voice, text, packId, rate, id, sink));
        } catch (RejectedExecutionException stopped) {
            return false;
        }
        return true;
    }

    public void cancel() { requests.incrementAndGet(); }

    /**
     * A failed request stays current, so its fallback can still run.
     */
    public boolean isCurrent(long request) { return !closed && request == requests.get(); }

    /**
     * Frees the loaded voice; run on the executor, so never during a generation.
     */
    public void release() {
        OfflineTts old = loaded;
        loaded = null;
        loadedKey = null;
        if (old != null) try { old.release(); } catch (Exception ignored) { }
    }

    private void generate(long request, VoiceConfig voice, String text, String packId, float rate,
            String id, SynthesisCallback sink) {
        if (!isCurrent(request)) return;
        File wav = new File(cacheDir, "neural-" + request + ".wav");
        try {
            OfflineTts tts = load(voice);
            GeneratedAudio audio;
            if ("sherpa-onnx-supertonic".equals(voice.engine)) {
                // A supertonic pack may serve several languages, so it is told which one.
                GenerationConfig config = new GenerationConfig();
                config.setSid(voice.speaker);
                config.setSpeed(rate);
                config.setExtra(Map.of("lang", packId));
                audio = tts.generateWithConfig(text, config);
            } else {
                audio = tts.generate(text, voice.speaker, rate);
            }
            if (!isCurrent(request)) return;
            if (audio.getSamples().length == 0 || !audio.save(wav.getAbsolutePath())) throw new IOException("audio");
            MainActivity activity = host.activity;
            activity.handler.post(() -> {
                if (isCurrent(request)) activity.playNeuralFile(wav, id);
                else wav.delete();
            });
        } catch (Exception failure) {
            wav.delete();
            if (isCurrent(request)) sink.onAudioReady(id, request);
        }
    }

    private OfflineTts load(VoiceConfig voice) {
        String key = voice.code + "/" + voice.engine + "/" + voice.model + voice.durationPredictor;
        if (loaded != null && key.equals(loadedKey)) return loaded;
        release();
        OfflineTtsModelConfig.Builder model = OfflineTtsModelConfig.builder();
        if ("sherpa-onnx-supertonic".equals(voice.engine)) {
            model.setSupertonic(OfflineTtsSupertonicModelConfig.builder()
                    .setDurationPredictor(voice.durationPredictor).setTextEncoder(voice.textEncoder)
                    .setVectorEstimator(voice.vectorEstimator).setVocoder(voice.vocoder)
                    .setTtsJson(voice.ttsJson).setUnicodeIndexer(voice.unicodeIndexer)
                    .setVoiceStyle(voice.voiceStyle).build());
        } else {
            model.setVits(OfflineTtsVitsModelConfig.builder()
                    .setModel(voice.model).setTokens(voice.tokens).setLexicon(voice.lexicon)
                    .setDataDir(voice.dataDir).setDictDir(voice.dictDir).build());
        }
        loaded = new OfflineTts(OfflineTtsConfig.builder().setModel(model.build())
                .setRuleFsts(voice.ruleFsts).setRuleFars(voice.ruleFars).build());
        loadedKey = key;
        return loaded;
    }
}
