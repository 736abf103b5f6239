package app.teacher.languages;

import java.util.function.BooleanSupplier;

/**
 * Cancel gate for model part copies: kind 0 guards the network copy, kind 1 the gzip expansion.
 */
public final class ModelCopyCancelGate implements BooleanSupplier {
    public final ModelStore store;
    public final int kind;

    public ModelCopyCancelGate(ModelStore store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            default:
                // Both kinds stop on a cancel from the page or on shutdown.
                return store.cancelled || store.closed;
        }
    }
}
