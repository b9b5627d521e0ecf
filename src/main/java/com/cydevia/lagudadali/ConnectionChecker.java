package com.cydevia.lagudadali;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network can be used.
 */
final class ConnectionChecker {

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** A network exists and is connected or connecting. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnectedOrConnecting();
    }

    /** A network exists and is connected. */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }
}
