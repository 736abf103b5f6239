package androidx.activity;

import app.teacher.languages.TtsEngine;

/**
 * Kind 4, run on the engine's executor: releases the loaded neural voice, so the next synthesis
 * loads the pack's files again. Other kinds do nothing.
 */
public final class NeuralVoiceReleaseTask implements Runnable {
    public final int kind;
    public final Object target;

    public NeuralVoiceReleaseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void run() {
        switch (kind) {
        case 4:
            ((TtsEngine) target).release();
            break;
        default:
            break;
        }
    }
}
