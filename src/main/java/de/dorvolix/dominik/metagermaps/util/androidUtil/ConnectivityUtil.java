package de.dorvolix.dominik.metagermaps.util.androidUtil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * Checks if internet connection is active
     * @param applicationContext context of the android application, used to get the service
     * @return whether the device has an active Internet connection
     */
    public static boolean internetIsAvailable(Context applicationContext) {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which is reported as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null) {// connected to the internet
            isConnected = activeNetwork.isConnected();
        }
        return isConnected;
    }

    /**
     * A Wi-Fi link that is still connecting already counts as wireless. If there is no Wi-Fi
     * network info (null), the result is false.
     */
    public static boolean isWireless(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            boolean isWifi = wifiInfo.getState() == NetworkInfo.State.CONNECTED;
            boolean isConnecting = wifiInfo.getState() == NetworkInfo.State.CONNECTING;
            return isWifi || isConnecting;
        }
        return false;
    }
}
