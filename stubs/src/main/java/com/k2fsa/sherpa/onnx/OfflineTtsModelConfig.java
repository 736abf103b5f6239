// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

/** The model family of a voice: exactly one of VITS or Supertonic. */
public final class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits;
    final OfflineTtsSupertonicModelConfig supertonic;

    private OfflineTtsModelConfig(Builder b) { vits = b.vits; supertonic = b.supertonic; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private OfflineTtsVitsModelConfig vits;
        private OfflineTtsSupertonicModelConfig supertonic;
        public Builder setVits(OfflineTtsVitsModelConfig v) { vits = v; return this; }
        public Builder setSupertonic(OfflineTtsSupertonicModelConfig v) { supertonic = v; return this; }
        public OfflineTtsModelConfig build() { return new OfflineTtsModelConfig(this); }
    }
}
