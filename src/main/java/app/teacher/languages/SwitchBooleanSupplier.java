package app.teacher.languages;

import java.util.function.BooleanSupplier;

/**
 * Kind 3 answers whether the activity has a signed-in account in the foreground; other kinds
 * answer false.
 */
public final class SwitchBooleanSupplier implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public SwitchBooleanSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public boolean getAsBoolean() {
        switch (kind) {
        case 3:
            return ((MainActivity) target).hasActiveAccount();
        default:
            return false;
        }
    }
}
