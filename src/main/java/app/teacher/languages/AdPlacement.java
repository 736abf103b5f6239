package app.teacher.languages;

/**
 * Interstitial cooldown state, guarded by its own monitor: boundaries counted, start and last
 * show times, and whether the cooldown runs (false restarts it at the next boundary).
 */
public final class AdPlacement {
    public int count;
    public long startMillis;
    public long lastMillis;
    public boolean ready;
}
