/*
 * Reacts to a Wi-Fi network broadcast: when its network info reports a connection, tracking is
 * scheduled 5000 ms later, and the app's connectivity hook runs for each broadcast, connected or
 * not.
 */
package com.syleria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.syleria.UptodownApp;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                TrackingReceiver.scheduleTracking(context, 5000L);
            }
        }
        UptodownApp.onConnectivityChange(context);
    }
}
