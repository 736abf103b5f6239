// Stand-in for the ad SDK's route-feature list (a list of strings); compile-only, never built by the app.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;

public final class s71 extends ArrayList<String> {}
