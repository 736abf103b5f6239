package app.teacher.languages;

/**
 * Told when an accepted neural synthesis request fails later, so the caller can fall back.
 */
public interface SynthesisCallback {
    void onAudioReady(String practiceId, long requestId);
}
