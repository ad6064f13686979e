/*
 * Reports the phone's network from the active network's capabilities, which are fetched afresh on
 * every call. If there is no ConnectivityManager, or the framework gives no capabilities,
 * isNetworkAvailable returns false and getConnectionType returns TYPE_NONE.
 */
package common.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** The phone's network state. */
public class NetworkUtil {

    /** Connection types from getConnectionType. */
    public static final int TYPE_NONE = 0, TYPE_WIFI = 1, TYPE_MOBILE = 2, TYPE_OTHER = 3;

    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    /** True when the active network reaches the Internet. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkCapabilities caps = capabilities(context);
        // Checks the INTERNET capability only; no traffic is sent to prove the link works.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static int getConnectionType(Context context) {
        NetworkCapabilities caps = capabilities(context);
        if (caps == null) {
            return TYPE_NONE;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            // Wi-Fi is tested before cellular, so a network carrying both transports counts as
            // TYPE_WIFI.
            return TYPE_WIFI;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return TYPE_MOBILE;
        }
        // Ethernet and any other transport end up here.
        return TYPE_OTHER;
    }
}
