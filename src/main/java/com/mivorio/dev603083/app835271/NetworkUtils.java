/*
 * Provides static device checks: whether an active network is connected, and whether external
 * storage is mounted.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class NetworkUtils {
    public static boolean isConnected() {
        // Reads the Context set in MivorioApplication.onCreate, so this must not be called before
        // that has run.
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
