// Stand-in for the ad SDK's remote interstitial interface; compile-only, the app keeps ads off.
package y1;

import android.os.RemoteException;

public class k0_2 {
    public void l1(s_2 callback) throws RemoteException {}
}
