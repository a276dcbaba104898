/*
 * Handles broadcasts by sending stored reports through Reporter when a network is connected, at
 * most once per minute. The time of the last send is kept under LAST_UP in private preferences.
 */
package com.rennenia.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennenia.adsdk.internal.con.Reporter;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("offlinelib", Context.MODE_PRIVATE);

        long lastUp = prefs.getLong("LAST_UP",0);
        long curr = System.currentTimeMillis();

        // With the default of 0 the first broadcast always passes; LAST_UP is written only when
        // connected, so a disconnected broadcast does not start a new minute.
        if(curr-lastUp>60*1000) { // Minute

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                prefs.edit().putLong("LAST_UP",System.currentTimeMillis()).commit();
                Reporter.sendReport(context);
            }
        }
    }
}
