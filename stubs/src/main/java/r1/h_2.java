// Stand-in for the ad SDK's banner view; compile-only, the app keeps ads off.
package r1;

import android.content.Context;
import android.view.View;

public class h_2 extends View {
    public h_2(Context context) { super(context); }

    public void setAdSize(g_2 size) {}

    public void setAdUnitId(String id) {}

    public void setAdListener(Object listener) {}

    public void b(f_2 request) {}

    public void a() {}
}
