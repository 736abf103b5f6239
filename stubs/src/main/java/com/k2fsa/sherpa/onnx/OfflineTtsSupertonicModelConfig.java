// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

/** The seven model files of a Supertonic voice. */
public final class OfflineTtsSupertonicModelConfig {
    final String durationPredictor;
    final String textEncoder;
    final String vectorEstimator;
    final String vocoder;
    final String ttsJson;
    final String unicodeIndexer;
    final String voiceStyle;

    private OfflineTtsSupertonicModelConfig(Builder b) {
        durationPredictor = b.durationPredictor; textEncoder = b.textEncoder; vectorEstimator = b.vectorEstimator;
        vocoder = b.vocoder; ttsJson = b.ttsJson; unicodeIndexer = b.unicodeIndexer; voiceStyle = b.voiceStyle;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String durationPredictor = "", textEncoder = "", vectorEstimator = "", vocoder = "",
                ttsJson = "", unicodeIndexer = "", voiceStyle = "";
        public Builder setDurationPredictor(String v) { durationPredictor = v; return this; }
        public Builder setTextEncoder(String v) { textEncoder = v; return this; }
        public Builder setVectorEstimator(String v) { vectorEstimator = v; return this; }
        public Builder setVocoder(String v) { vocoder = v; return this; }
        public Builder setTtsJson(String v) { ttsJson = v; return this; }
        public Builder setUnicodeIndexer(String v) { unicodeIndexer = v; return this; }
        public Builder setVoiceStyle(String v) { voiceStyle = v; return this; }
        public OfflineTtsSupertonicModelConfig build() { return new OfflineTtsSupertonicModelConfig(this); }
    }
}
