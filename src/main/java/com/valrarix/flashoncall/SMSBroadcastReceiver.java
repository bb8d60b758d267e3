/*
 * Handles an incoming-SMS broadcast by deciding whether to start an SMS flash job. After the
 * main-switch and busy checks it waits a second and reads the first row of the SMS inbox to get a
 * message id. It then applies the same gates as for calls: SMS setting enabled, battery above
 * limit, ringer mode allowed and time outside the DND window, using the static helpers of
 * PhoneCallBroadcastReceiverImpl. When all of them pass, it hands a FlashJob and the message id to
 * JobRunnerHolder.
 */
package com.valrarix.flashoncall;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashJob.PredefinedJobs;
import com.google.gson.Gson;

import java.util.Map;

@SuppressWarnings("ALL")
public class SMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Created on first use by this instance.
     */
    private Gson gson;
    /**
     * Static, so the resolver and the last message id seen are shared by every instance and
     * overwritten on each broadcast.
     */
    private static ContentResolver contentResolver;
    private static String smsId;

    private static final String TAG = "SMSBroadcastReceiverDbg";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "sms_receive");
        if(!Prefs.getFromPrefs(context, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true)){
            return;
        }

        // Returns before sleeping or querying while JobRunnerHolder reports an SMS job as busy.
        if (JobRunnerHolder.isBusyFor(JobRunnerHolder.JobType.SMS)) {
            return;
        }

        // The SMS app stores the new message after this broadcast, so the inbox is read a moment
        // later, as onMissedCall waits for the call log.
        try {
            // Blocks the broadcast thread for one second; an interrupt is only logged.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.parse("content://sms/inbox");
        contentResolver = context.getContentResolver();
        // No selection and no sort order, so the row taken is whichever one the provider returns
        // first.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
            // whereas getColumnIndex would return -1.
            smsId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            Log.d(TAG, "Receiver ID " + smsId);
            Log.d(TAG, cursor.getString(cursor.getColumnIndexOrThrow("read")));

            // Closed as soon as the id has been read, before the config work.
            cursor.close();

            if (gson == null) {
                gson = new Gson();
            }
            String strConfig = Prefs.getFromPrefs(context.getApplicationContext(), Prefs.MAIN_CONFIG_KEY, "NULL");
            if (strConfig.equals("NULL")) {
                Log.d(TAG, "strConfig equals NULL");
                return;
            }

            Configuration configuration = gson.fromJson(strConfig, Configuration.class);
            Setting smsSetting = configuration.getSetting(Configuration.SMS);
            boolean isSmsEnabled = smsSetting.isEnabled();
            boolean isDnd = smsSetting.isDnd();
            boolean isActiveTime;

            if (isDnd) {
                int hFrom = smsSetting.getHoursFrom();
                int mFrom = smsSetting.getMinutesFrom();
                int hTo = smsSetting.getHoursTo();
                int mTo = smsSetting.getMinutesTo();
                isActiveTime = PhoneCallBroadcastReceiverImpl.isNotDndTime(hFrom, mFrom, hTo, mTo);
            } else {
                isActiveTime = true;
            }

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isEnabledForRingerMode = true;
            if (am != null) {
                int rm = am.getRingerMode();
                Map<Integer, Boolean> modes = smsSetting.getModes();
                // The ringer-mode int, e.g. AudioManager.RINGER_MODE_SILENT, is the key into the
                // setting's map.
                isEnabledForRingerMode = modes.get(rm);
            }
            boolean isAboveBatteryLimit = PhoneCallBroadcastReceiverImpl.getBatteryLevel(context) > smsSetting.getBatteryLimit();

            Log.d(TAG, "isSmsEnabled = " + isSmsEnabled + " || isEnabledForRingerMode=" + isEnabledForRingerMode + " || isDnd=" + isDnd + " || isActiveTime=" + isActiveTime);

            if (isAboveBatteryLimit && isSmsEnabled && isEnabledForRingerMode && isActiveTime) {
                Log.d(TAG, "Flash about sms");
                FlashJob smsJob = PredefinedJobs.getJobFor(smsSetting.getPattern());
                smsJob.setPause(smsSetting.getPause());
                smsJob.setRepeatCount(smsSetting.getRepeat());
                // The message id travels with the job.
                JobRunnerHolder.runJobSMS(smsJob, context, JobRunnerHolder.JobType.SMS, smsId);
            }
        } else {
            // No cursor or an empty inbox: nothing flashes, and any error while closing the cursor
            // is only logged.
            Log.e(TAG, "Problems with cursor!");
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
