/*
 * Wraps a Context so callers can look up application and package info through its PackageManager,
 * ask whether the current binder caller is an instant app, and create a deep-link service built
 * from the same context.
 */
package app.teacher.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.play.core.hsdp.service.HsdpDeepLinkServiceFactory;

import i3.Provider;

public final class PackageInfoProvider implements Provider {
    public final Context context;

    public PackageInfoProvider(Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * When the binder caller is this process, the answer comes from AppHelpers.isInstantApp, which
     * reuses its stored result for the same application context. Any other caller's uid is mapped
     * to a package name and checked directly; a uid with no name returns false.
     */
    public boolean isCallerInstantApp() {
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return AppHelpers.isInstantApp(context);
        }
        String nameForUid = context.getPackageManager().getNameForUid(Binder.getCallingUid());
        if (nameForUid != null) {
            return context.getPackageManager().isInstantApp(nameForUid);
        }
        return false;
    }

    @Override
    public Object createDeepLinkService() {
        return HsdpDeepLinkServiceFactory._lambda$createInternal$1(context);
    }
}
