// Stand-in for the ad SDK's debug-logging config; compile-only, the app keeps ads off.
package b2;

import android.content.Context;

public final class AdDebugConfig {
    public AdDebugConfig(Context context) {}

    public q3.AdDebugRequest createRequest() { return new q3.AdDebugRequest(); }
}
