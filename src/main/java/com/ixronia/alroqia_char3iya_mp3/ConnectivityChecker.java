/*
 * Static helpers that gate downloads on network and external storage state; the network query
 * needs the context stored by init.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers whether the device is online and whether a download can be stored. init must be called
 * once with a context first.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        // The application context is kept so the static field holds no activity; isConnected
        // before init fails because appContext is still null.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return (info != null) && info.isConnected();
    }

    /**
     * True when external storage is mounted writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Online and with writable external storage.
     */
    public static boolean canDownload() {
        return isConnected() && isStorageAvailable();
    }
}
