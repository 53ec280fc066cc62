/*
 * Reports whether the device has a usable network and notifies a listener when networks appear or
 * disappear, using ConnectivityManager. isOnline answers a single query, and registerCallback
 * recomputes that same answer on each network event. The callback it returns must later be passed
 * to unregisterCallback. Failures yield false or null rather than throwing.
 */
package com.valvivan.job.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public final class NetworkUtil {

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isOnline);
    }

    private NetworkUtil() {}

    /**
     * Checks if the device has active internet connectivity.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            Network network = cm.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Counts as online only when the active network uses Wi-Fi, cellular or Ethernet
            // transport; any other transport, a missing manager or no active network returns
            // false. Having one of these transports does not prove that the internet is reachable.
            return caps != null && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers a connectivity listener on the given context.
     * Call {@link #unregisterCallback(Context, ConnectivityManager.NetworkCallback)}
     * in onDestroy/onStop.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public static ConnectivityManager.NetworkCallback registerCallback(Context ctx, ConnectivityListener listener) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result, here or from the exception path, means no callback was registered;
            // unregisterCallback ignores null.
            if (cm == null) return null;

            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Recomputes the state instead of using the event's network, so losing one
                    // network while another stays active still reports online. These callbacks can
                    // arrive off the main thread, so the listener may run there too.
                    listener.onConnectivityChanged(isOnline(ctx.getApplicationContext()));
                }

                @Override
                public void onLost(Network network) {
                    listener.onConnectivityChanged(isOnline(ctx.getApplicationContext()));
                }
            };

            NetworkRequest req = new NetworkRequest.Builder().build();
            cm.registerNetworkCallback(req, callback);
            return callback;
        } catch (Exception e) {
            return null;
        }
    }

    public static void unregisterCallback(Context context, ConnectivityManager.NetworkCallback callback) {
        if (callback == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Exceptions, such as the one thrown for a callback that is not registered, are
            // swallowed.
            if (cm != null) cm.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {}
    }
}
