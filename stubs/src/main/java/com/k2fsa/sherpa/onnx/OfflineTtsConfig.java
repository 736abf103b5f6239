// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

/** A voice model plus its comma-joined text-normalisation rule files. */
public final class OfflineTtsConfig {
    final OfflineTtsModelConfig model;
    final String ruleFsts;
    final String ruleFars;

    private OfflineTtsConfig(Builder b) { model = b.model; ruleFsts = b.ruleFsts; ruleFars = b.ruleFars; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private OfflineTtsModelConfig model;
        private String ruleFsts = "", ruleFars = "";
        public Builder setModel(OfflineTtsModelConfig v) { model = v; return this; }
        public Builder setRuleFsts(String v) { ruleFsts = v; return this; }
        public Builder setRuleFars(String v) { ruleFars = v; return this; }
        public OfflineTtsConfig build() { return new OfflineTtsConfig(this); }
    }
}
