// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

import java.util.Map;

/** Per-call generation settings: speaker, speed and extra options such as "lang". */
public final class GenerationConfig {
    int sid;
    float speed = 1.0f;
    Map<String, String> extra = Map.of();

    public void setSid(int sid) { this.sid = sid; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setExtra(Map<String, String> extra) { this.extra = extra; }
}
