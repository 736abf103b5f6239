// Stand-in for the ad SDK's flag reader; compile-only, the app keeps ads off (flags read false).
package y1;

public final class r_2 {
    public static final r_2 e = new r_2();
    public r_2 c = this;

    public Object a(Object flag) { return Boolean.FALSE; }
}
