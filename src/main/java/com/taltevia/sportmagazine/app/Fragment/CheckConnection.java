package com.taltevia.sportmagazine.app.Fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltevia.sportmagazine.app.DBHelper;

import java.net.InetAddress;
import java.net.URL;

/**
 * Tells whether the device has a network and whether the magazine's site can be reached by name.
 */
public class CheckConnection {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when the host of the app's own site resolves. Call it off the main thread.
     */
    public static boolean isInternetAvailable() {
        try {
            InetAddress address = InetAddress.getByName(new URL(DBHelper.CURRENT_SITE).getHost());
            return !address.getHostAddress().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
