/*
 * Tests how NetworkStateManager reacts to connectivity broadcasts under Robolectric. Each step
 * sets the network info for one type on the shadow ConnectivityManager, sends CONNECTIVITY_ACTION,
 * runs the main looper so the broadcast is delivered, and then reads the static CUR_NETSTATE.
 * Every step uses the same ConnectivityManager, so setting one type leaves the other type's
 * earlier info in force.
 */
package com.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Maps CONNECTED to the CONNECTED detailed state and every other state to DISCONNECTED, with
     * subtype 0, and replaces only the info for this type.
     */
    private void setNetwork(int type, boolean available, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivityManager).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(detailed, type, 0, available, state));
    }

    private NetworkStateManager.NetworkState broadcast() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery on the main looper; without idling, the receiver
        // would not run and CUR_NETSTATE would still hold the previous step's value.
        shadowOf(Looper.getMainLooper()).idle();
        return NetworkStateManager.CUR_NETSTATE;
    }

    @Test
    public void connectivityChangeSetsTheCurrentState() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true, NetworkInfo.State.CONNECTED);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true, NetworkInfo.State.CONNECTED);
        // With both Wi-Fi and mobile connected the result is WIFI, so Wi-Fi takes precedence over
        // mobile.
        assertEquals(NetworkStateManager.NetworkState.WIFI, broadcast());

        setNetwork(ConnectivityManager.TYPE_WIFI, false, NetworkInfo.State.DISCONNECTED);
        // Mobile is still connected from the first step, so losing Wi-Fi leaves MOBILE.
        assertEquals(NetworkStateManager.NetworkState.MOBILE, broadcast());
        assertEquals(true, NetworkStateManager.isNetworkAvailable(context));

        // Mobile is available but nothing is connected.
        setNetwork(ConnectivityManager.TYPE_MOBILE, true, NetworkInfo.State.DISCONNECTED);
        // The availability flag is true here, but the state is DISCONNECTED, and the result is
        // NONE.
        assertEquals(NetworkStateManager.NetworkState.NONE, broadcast());
        assertEquals(false, NetworkStateManager.isNetworkAvailable(context));

        // A device without a mobile radio, with Wi-Fi unavailable.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // A null mobile entry, with Wi-Fi still disconnected, must also give NONE rather than
        // fail.
        assertEquals(NetworkStateManager.NetworkState.NONE, broadcast());
    }
}
