/*
 * Reports whether a network is connected by asking ConnectivityManager for the active network,
 * treating a missing one as offline.
 */
package com.allenix.allenix.appixcontentlibrary;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
