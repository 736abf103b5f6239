// Stand-in for the ad SDK's remote settings manager; compile-only, the app keeps ads off.
package y1;

import android.os.RemoteException;

public class f1_2 {
    public void J3(com.google.android.gms.internal.ads.bg0 callback) throws RemoteException {}

    public void H3(com.google.android.gms.internal.ads.ks info) throws RemoteException {}
}
