// Stand-in for the ad SDK's remote ad listener; compile-only, the app keeps ads off.
package adclient;

import android.os.RemoteException;

public interface RemoteAdListener {
    void onAdFailedToLoad(Object error) throws RemoteException;

    void onAdFailedToLoadWithCode(int code) throws RemoteException;

    void onAdLoaded() throws RemoteException;

    void onAdClicked() throws RemoteException;

    void onAdLeftApplication() throws RemoteException;
}
