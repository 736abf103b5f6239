// Stand-in for the ad SDK's request-configuration builder; holds the values the app copies into r1.n_2.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.List;

public final class s3_2 {
    public int a = -1, b = -1;
    public List<String> c = new ArrayList<>();
    public Object d;

    public s3_2(int kind, boolean flag) {}

    public void a(String value) { d = value; }
}
