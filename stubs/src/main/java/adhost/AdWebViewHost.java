// Stand-in for the ad SDK's ad web-view host; compile-only, the app keeps ads off.
package adhost;

import android.content.Context;

public class AdWebViewHost {
    public adclient.RemoteAdListener listener;
    public Context context;

    public String getBaseUrl() { return ""; }

    public void setAdHeight(int height) {}
}
