/*
 * Sends SDK error messages to Android's log under one shared tag.
 */
package com.gizwits.gizwifisdk.log;

import android.util.Log;

/**
 * SDK 日志
 */
public class SDKLog {
    private static final String TAG = "GizWifiSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
