/*
 * Turns each connectivity broadcast into one of two callbacks. onNetConnect fires when an active
 * network exists and is connected; onNetDisConnect fires otherwise.
 */
package com.priletec.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * On each connectivity change, tells its OnNetConnect whether the device is connected.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private final OnNetConnect onNetConnect;

    public ConnectionReceiver(OnNetConnect onNetConnect) {
        this.onNetConnect = onNetConnect;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getActiveNetworkInfo returns null when there is no network, and the null check routes
        // that case to the disconnect branch.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // For a normally registered receiver, onReceive runs on the main thread, so the
            // callbacks do too.
            onNetConnect.onNetConnect();
        } else {
            onNetConnect.onNetDisConnect();
        }
    }

    public interface OnNetConnect {
        void onNetConnect();

        void onNetDisConnect();
    }
}
