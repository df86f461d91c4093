package com.syridex.hikayate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is on a network. HikayateApplication gives it the app's context.
 */
final class ConnectivityHelper {
    /** The application context, set once at start; null before that. */
    private static Context appContext;

    private ConnectivityHelper() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return true when a network is connected; false before init.
     */
    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * The same check as isConnected, under the name the cache service uses.
     */
    static boolean isOnline() {
        return isConnected();
    }
}
