package com.valrarix.flashoncall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on FlashService's notification and stops the flashing.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops FlashService; jobType returns to NO_JOB only when the service is destroyed.
        JobRunnerHolder.stopJob(context);
    }
}
