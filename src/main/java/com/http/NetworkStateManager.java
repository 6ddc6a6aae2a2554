/*
 * Tracks device connectivity: isNetworkAvailable scans every network the ConnectivityManager
 * reports for one in CONNECTED state, and NetStateReceive, a broadcast receiver, sets the shared
 * static CUR_NETSTATE to WIFI, MOBILE or NONE each time it receives a broadcast. The receiver's
 * MOBILE case also calls isNetworkAvailable, so it needs some network actually connected, not only
 * a mobile radio that is available.
 */
package com.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateManager{

    private static String TAG = "NetworkStateManager";

    public enum NetworkState{
        NONE,
        MOBILE,
        WIFI
    }
    /**
     * Starts as MOBILE and keeps that value until the receiver first runs; being static, every
     * reader sees the result of the last broadcast.
     */
    public static NetworkState CUR_NETSTATE = NetworkState.MOBILE;

    /**
     * Returns true on the first CONNECTED entry; a null manager or a null list gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean netStatus = false;
        ConnectivityManager cwjManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cwjManager == null){
            Log.i(TAG, "-------------------网络运行不正常");
        }else {
            NetworkInfo[] networkInfos = cwjManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        netStatus = true;
                        Log.i(TAG, "-------------------网络运行正常");
                        return netStatus;
                    }
                }
            }
        }
        return netStatus;
    }

    /**
     * CUR_NETSTATE changes only when this receiver gets a broadcast; onReceive writes the field
     * and notifies no one.
     */
    public static class NetStateReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Wi-Fi is checked first, so WIFI wins when both are up. Wi-Fi must be connected, and
            // mobile must be available with some network connected. A device may lack either
            // radio, and then its info is null.
            if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                Log.v(TAG, "wifi is running");
                CUR_NETSTATE = NetworkState.WIFI;
            }else if(mobNetInfo != null && mobNetInfo.isAvailable() && NetworkStateManager.isNetworkAvailable(context)){
                Log.v(TAG, "gprs is running");
                CUR_NETSTATE = NetworkState.MOBILE;
            }else{
                Log.v(TAG, "no is running");
                CUR_NETSTATE = NetworkState.NONE;
            }
        }
    }

}
