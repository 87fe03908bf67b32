/*
 * Static helpers for the network side of the app: closing streams and HTTP connections without
 * throwing, asking ConnectivityManager whether the active network, Wi-Fi or mobile data is
 * connected, and switching mobile data by reflection. The helpers share no state. Each
 * connectivity check fetches the system service again and answers false when the service or its
 * NetworkInfo is absent.
 */
package com.daltano.wdm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public final class NetworkUtils {

    /**
     * Null is ignored, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void disconnect(HttpURLConnection connection) {
        // The null check lets this run in a finally block even when opening the connection failed
        // and the variable is still null.
        if (connection != null)
            connection.disconnect();
    }

    /**
     * True when the active network is connected, whatever its type.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Shared by the Wi-Fi and mobile checks. A null ConnectivityManager or a null NetworkInfo for
     * the requested type both count as not connected.
     */
    private static boolean isConnected(Context context, int networkType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getNetworkInfo(networkType) : null;
        return info != null && info.isConnected();
    }

    /**
     * Switches mobile data through the hidden ConnectivityManager.setMobileDataEnabled, which only
     * exists before Android 5.0. Returns false when the call is unavailable or refused.
     */
    public static boolean setMobileDataEnabled(Context context, boolean enabled) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The method is looked up by name and parameter type. Where it does not exist,
            // getDeclaredMethod throws NoSuchMethodException and the catch below turns that into
            // false.
            Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(cm, enabled);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
