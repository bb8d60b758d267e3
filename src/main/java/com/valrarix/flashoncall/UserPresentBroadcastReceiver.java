/*
 * Broadcast receiver that forwards every broadcast it gets, whatever its action, to the listener
 * passed in at construction; it keeps no other state.
 */
package com.valrarix.flashoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("ALL")
public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "UserPresentReceiver";
    private UserPresentEventListener listener;

    public UserPresentBroadcastReceiver(UserPresentEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent.getAction());
        // The listener is called without a null check, so it must be non-null.
        listener.onEventReceived();
    }
}
