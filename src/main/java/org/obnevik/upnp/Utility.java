package org.obnevik.upnp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the SSDP search.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * True when the active network is a connected Wi-Fi or Ethernet link, the kinds that carry
     * multicast.
     */
    public static boolean isWifiOrEthernetActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }
}
