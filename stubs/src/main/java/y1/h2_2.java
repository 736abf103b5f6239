// Stand-in for the ad SDK's global settings; one shared instance whose request configuration the app rewrites.
package y1;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class h2_2 {
    private static final h2_2 INSTANCE = new h2_2();
    public final Object d = new Object(), h = new Object();
    public r1.n_2 j = new r1.n_2(-1, null, new ArrayList<>(), -1);
    public boolean f, g;
    public final List<Object> e = new ArrayList<>();
    public f1_2 i;
    public f2_2 a, b, c;

    public static h2_2 d() { return INSTANCE; }

    public w1.a_2 e() { return new w1.a_2(); }

    public void b(Context context) {}

    public void c() {}
}
