/*
 * Keeps one static context, so isConnected answers false until setContext has run and afterwards
 * asks through whichever context was set last.
 */
package com.valtavel.abdelhamid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's ConnectivityManager whether a network is connected. AudioCacheService hands it
 * the application context in onCreate.
 */
final class NetworkChecker {
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and so false, which is how DownloadTest drives its offline
        // case.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
