// Stand-in for the Play deep-link service factory; compile-only, never used by the app.
package com.google.android.play.core.hsdp.service;

import android.content.Context;

public final class HsdpDeepLinkServiceFactory {
    public static Object _lambda$createInternal$1(Context context) { return null; }
}
