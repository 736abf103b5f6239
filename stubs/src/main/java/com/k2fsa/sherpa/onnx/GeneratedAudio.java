// Stand-in for the Sherpa-ONNX native TTS (com.k2fsa.sherpa.onnx), which no registry here serves.
// Plain Java with only the members TtsEngine calls; it makes a tone, not speech.
package com.k2fsa.sherpa.onnx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Mono float samples in [-1, 1] at a sample rate; save writes them as a 16-bit PCM WAV. */
public final class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) { this.samples = samples; this.sampleRate = sampleRate; }

    public float[] getSamples() { return samples; }

    /** Returns false if the file cannot be written. */
    public boolean save(String wavPath) {
        int data = samples.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(36 + data).put(new byte[] {'W', 'A', 'V', 'E'});
        wav.put(new byte[] {'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put(new byte[] {'d', 'a', 't', 'a'}).putInt(data);
        for (float sample : samples) {
            wav.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE));
        }
        try (FileOutputStream out = new FileOutputStream(wavPath)) {
            out.write(wav.array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
