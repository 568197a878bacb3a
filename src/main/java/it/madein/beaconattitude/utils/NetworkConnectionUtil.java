/*
 * Holds a ConnectivityManager that initializeNetworkConnectionUtil sets once, and answers
 * connectivity checks from it; isOnline needs that call first.
 */
package it.madein.beaconattitude.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionUtil {

    private static ConnectivityManager mConnectivityManager;

    public static void initializeNetworkConnectionUtil(ConnectivityManager connectivityManager) {
        mConnectivityManager = connectivityManager;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // A null active network, as in airplane mode, counts as offline.
        return info != null && info.isConnected();
    }
}
