package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers without a Context; they ask through the application context.
 */
public final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the connected network is Wi-Fi; cached copies are kept only then.
     */
    public static boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether queued downloads may start on their own: a network is connected and it is not
     * metered.
     */
    public static boolean isAutoDownloadAllowed() {
        return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) MainApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
