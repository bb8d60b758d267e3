/*
 * Callback that UserPresentBroadcastReceiver invokes once for each broadcast it receives.
 */
package com.valrarix.flashoncall;

@SuppressWarnings("ALL")
abstract class UserPresentEventListener {
    public abstract void onEventReceived();
}
