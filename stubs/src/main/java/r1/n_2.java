// Stand-in for the ad SDK's request configuration; stores the values the app sets while ads stay off.
package r1;

import java.util.List;

public final class n_2 {
    public final int a;
    public final String b;
    public final List<String> c;
    public final int d;

    public n_2(int a, String b, List<String> c, int d) { this.a = a; this.b = b; this.c = c; this.d = d; }
}
