// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

/** Model files of a VITS voice; empty strings mean "not used". */
public final class OfflineTtsVitsModelConfig {
    final String model;
    final String tokens;
    final String lexicon;
    final String dataDir;
    final String dictDir;

    private OfflineTtsVitsModelConfig(Builder b) {
        model = b.model; tokens = b.tokens; lexicon = b.lexicon; dataDir = b.dataDir; dictDir = b.dictDir;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String model = "", tokens = "", lexicon = "", dataDir = "", dictDir = "";
        public Builder setModel(String v) { model = v; return this; }
        public Builder setTokens(String v) { tokens = v; return this; }
        public Builder setLexicon(String v) { lexicon = v; return this; }
        public Builder setDataDir(String v) { dataDir = v; return this; }
        public Builder setDictDir(String v) { dictDir = v; return this; }
        public OfflineTtsVitsModelConfig build() { return new OfflineTtsVitsModelConfig(this); }
    }
}
