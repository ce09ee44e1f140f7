/*
 * Stand-in for the Pushy push service's Android SDK, which can't be had here (the served
 * me.pushy:sdk has its exception in another package). It lets the app's code run: listen() starts
 * nothing, and register() hands out this device's token. Messages reach the app as the service's
 * "pushy.me" broadcast to PushReceiver, which tests send themselves.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import me.pushy.sdk.exceptions.PushyException;

public class Pushy {

    private static final String PREFS = "pushy_stand_in";
    private static final String TOKEN = "token";

    public static void listen(Context context) {
    }

    /**
     * Returns the device token, made once and kept for this installation.
     */
    public static String register(Context context) throws PushyException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (!prefs.edit().putString(TOKEN, token).commit()) {
                throw new PushyException("The device token could not be stored");
            }
        }
        return token;
    }
}
