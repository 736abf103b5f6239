// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

import java.io.File;

/**
 * An offline TTS voice. Construction refuses (IllegalArgumentException) when a configured model
 * file is missing, as the native engine would. Generation returns a quiet 440 Hz tone lasting
 * 70 ms per character divided by the speed, kept within 0.3–20 s; blank text gives no samples.
 */
public final class OfflineTts {
    private static final int SAMPLE_RATE = 22_050;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsModelConfig model = config.model;
        if (model == null || (model.vits == null) == (model.supertonic == null)) {
            throw new IllegalArgumentException("model family");
        }
        if (model.vits != null) {
            requireFile(model.vits.model);
            requireFile(model.vits.tokens);
            if (!model.vits.lexicon.isEmpty()) requireFile(model.vits.lexicon);
            if (!model.vits.dataDir.isEmpty()) requireDirectory(model.vits.dataDir);
            if (!model.vits.dictDir.isEmpty()) requireDirectory(model.vits.dictDir);
        } else {
            OfflineTtsSupertonicModelConfig s = model.supertonic;
            for (String path : new String[] {s.durationPredictor, s.textEncoder, s.vectorEstimator,
                    s.vocoder, s.ttsJson, s.unicodeIndexer, s.voiceStyle}) requireFile(path);
        }
        for (String rule : (config.ruleFsts + "," + config.ruleFars).split(",")) {
            if (!rule.isEmpty()) requireFile(rule);
        }
    }

    private static void requireFile(String path) {
        if (path == null || !new File(path).isFile()) throw new IllegalArgumentException("missing " + path);
    }

    private static void requireDirectory(String path) {
        if (!new File(path).isDirectory()) throw new IllegalArgumentException("missing " + path);
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        if (text == null || text.trim().isEmpty()) return new GeneratedAudio(new float[0], SAMPLE_RATE);
        double seconds = Math.max(0.3, Math.min(20.0, 0.07 * text.codePointCount(0, text.length()) / speed));
        int count = (int) (seconds * SAMPLE_RATE);
        int fade = SAMPLE_RATE / 100;
        float[] samples = new float[count];
        for (int i = 0; i < count; i++) {
            double envelope = Math.min(1.0, Math.min(i, count - 1 - i) / (double) fade);
            samples[i] = (float) (0.2 * envelope * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return new GeneratedAudio(samples, SAMPLE_RATE);
    }

    public GeneratedAudio generateWithConfig(String text, GenerationConfig config) {
        return generate(text, config.sid, config.speed);
    }

    /** The stand-in holds no native memory, so there is nothing to free. */
    public void release() {
    }
}
