package app.teacher.languages;

import java.util.List;

/**
 * An installed neural voice: its engine and the absolute paths of its model files.
 */
public final class VoiceConfig {
    public final String code;
    public final String engine;
    // sherpa-onnx-vits files; "" for a supertonic voice. ruleFsts and ruleFars are comma-joined.
    public final String model, tokens, dataDir, dictDir, lexicon, ruleFsts, ruleFars;
    // sherpa-onnx-supertonic files; "" for a vits voice.
    public final String durationPredictor, textEncoder, vectorEstimator, vocoder, ttsJson, unicodeIndexer, voiceStyle;
    public final int speaker;
    public final List<String> languages;

    /**
     * The seven path slots follow the engine: for supertonic they are durationPredictor,
     * textEncoder, vectorEstimator, vocoder, ttsJson, unicodeIndexer and voiceStyle; for vits they
     * are model, tokens, dataDir, dictDir, lexicon, ruleFsts and ruleFars.
     */
    public VoiceConfig(String code, String engine, String path1, String path2, String path3, String path4,
            String path5, String path6, String path7, int speaker, List<String> languages) {
        this.code = code;
        this.engine = engine;
        this.speaker = speaker;
        this.languages = languages;
        boolean supertonic = "sherpa-onnx-supertonic".equals(engine);
        model = supertonic ? "" : path1;
        tokens = supertonic ? "" : path2;
        dataDir = supertonic ? "" : path3;
        dictDir = supertonic ? "" : path4;
        lexicon = supertonic ? "" : path5;
        ruleFsts = supertonic ? "" : path6;
        ruleFars = supertonic ? "" : path7;
        durationPredictor = supertonic ? path1 : "";
        textEncoder = supertonic ? path2 : "";
        vectorEstimator = supertonic ? path3 : "";
        vocoder = supertonic ? path4 : "";
        ttsJson = supertonic ? path5 : "";
        unicodeIndexer = supertonic ? path6 : "";
        voiceStyle = supertonic ? path7 : "";
    }
}
