/*
 * Thin static wrappers around newer platform calls, each a single call, so that version-specific
 * APIs are reached only from this class: SDK extension levels, process exit history, suggested IPC
 * size, recorder privacy and route discovery.
 */
package app.teacher.languages;

import android.app.ActivityManager;
import android.media.MediaRecorder;
import android.media.RouteDiscoveryPreference;
import android.os.IBinder;
import android.os.ext.SdkExtensions;

import com.google.android.gms.internal.ads.s71;

import java.util.List;

public abstract class SdkCompat {
    public static void noOp() { }

    /**
     * Each getter returns the level the system reports for the given extension number.
     */
    public static int getSdkExtension34Version() {
        return SdkExtensions.getExtensionVersion(34);
    }

    public static int getSdkExtension30Version() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static int getSdkExtension31Version() {
        return SdkExtensions.getExtensionVersion(31);
    }

    /**
     * Asks for exit records of the package across all its processes, since pid 0 matches any,
     * capped at one entry, the most recent.
     */
    public static List getHistoricalExitReasons(ActivityManager manager, String packageName) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, 1);
    }

    public static void getMaxIpcSizeBytes() {
        IBinder.getSuggestedMaxIpcSizeBytes();
    }

    public static void markRecorderPrivate(MediaRecorder recorder) {
        recorder.setPrivacySensitive(true);
    }

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(s71 preferredFeatures) {
        return new RouteDiscoveryPreference.Builder(preferredFeatures, false);
    }

    public static void buildRouteDiscovery(RouteDiscoveryPreference.Builder builder) {
        builder.build();
    }
}
