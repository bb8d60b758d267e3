/*
 * Reacts to the call-state callbacks of its PhoneCallBroadcastReceiver base by starting, stopping
 * or skipping flash jobs run through JobRunnerHolder. For an incoming or missed call it reads the
 * saved JSON Configuration from Prefs and picks that event's Setting. It starts a FlashJob only
 * when the setting is enabled, the battery is above its limit, the ringer mode is allowed and the
 * time is outside any do-not-disturb window. Answering a call, or a newest call-log entry that is
 * not a missed call, stops the running job. SMSBroadcastReceiver also uses the static time-window
 * and battery helpers.
 */
package com.valrarix.flashoncall;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.util.Log;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashJob.PredefinedJobs;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("ALL")
public class PhoneCallBroadcastReceiverImpl extends PhoneCallBroadcastReceiver {
    private static final String TAG = "CallReceiverTAG";
    /**
     * Created lazily on the first incoming or missed call and then reused by this receiver
     * instance.
     */
    private Gson gson;
    /**
     * Set on each missed call just before the call-log query; nothing else in this class reads it.
     */
    ContentResolver contentResolver;
    /**
     * Set true when a call is answered or an outgoing call starts, and false when either ends;
     * this class only writes it.
     */
    public static boolean isTalkingNow = false;

    /**
     * Call-log column names looked up on the cursor in onMissedCall.
     */
    private static final String _ID = "_ID";
    private static final String TYPE = "TYPE";
    private static final String LAST_MODIFIED = "LAST_MODIFIED";
    /**
     * Id and last-modified stamp of the newest call-log row, overwritten on each missed call and
     * handed to runJobMissed.
     */
    String missedCallId;
    long missedCallLastModified;

    @Override
    protected void onIncomingCallReceived(Context context, String number, Date start) {
        Log.d(TAG, "onIncomingCallReceived()");
        // The main switch defaults to on, so a device with no saved value still goes on to the
        // flash checks.
        if(!Prefs.getFromPrefs(context, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true)){
            return;
        }
        if (gson == null) {
            gson = new Gson();
        }
        // Returns early when JobRunnerHolder reports it busy for INCOMING, before any config is
        // read.
        if (JobRunnerHolder.isBusyFor(JobRunnerHolder.JobType.INCOMING)) {
            Log.d(TAG, "Busy for INCOMING");
            return;
        }
        // "NULL" is the sentinel for a config that was never saved; with it the call gets no
        // flash.
        String strConfig = Prefs.getFromPrefs(context.getApplicationContext(), Prefs.MAIN_CONFIG_KEY, "NULL");
        if (strConfig.equals("NULL")) {
            Log.d(TAG, "strConfig equals NULL");
            return;
        }

        // The config is parsed from JSON on every call, so a change saved in Prefs applies from
        // the next ring.
        Configuration configuration = gson.fromJson(strConfig, Configuration.class);
        Setting incomingSetting = configuration.getSetting(Configuration.INCOMING);

        boolean isEnabled = incomingSetting.isEnabled();
        boolean isDnd = incomingSetting.isDnd();
        boolean isActiveTime;
        // With DND off, the time window always counts as active.
        if (isDnd) {
            int hFrom = incomingSetting.getHoursFrom();
            int mFrom = incomingSetting.getMinutesFrom();
            int hTo = incomingSetting.getHoursTo();
            int mTo = incomingSetting.getMinutesTo();
            isActiveTime = isNotDndTime(hFrom, mFrom, hTo, mTo);
        } else {
            isActiveTime = true;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean isEnabledForRingerMode = true;
        // If the audio service is unavailable the ringer-mode check passes; otherwise the
        // setting's map from ringer-mode int to flag decides.
        if (am != null) {
            int rm = am.getRingerMode();
            Map<Integer, Boolean> modes = incomingSetting.getModes();
            isEnabledForRingerMode = modes.get(rm);
        }
        // Strict comparison: with a limit of 20, a level of exactly 20 does not flash and 21 does.
        boolean isAboveBatteryLimit = getBatteryLevel(context) > incomingSetting.getBatteryLimit();

        Log.d(TAG, "incomingEnabled = " + isEnabled + " || isEnabledForRingerMode=" + isEnabledForRingerMode + " || isDnd=" + isDnd + " || isActiveTime=" + isActiveTime);

        // All four conditions must hold; if any is false the call gets no flash and nothing
        // already running is stopped.
        if (isEnabled && isAboveBatteryLimit && isEnabledForRingerMode && isActiveTime) {
            Log.d(TAG, "incomingEnabled");
            // The job comes from the chosen pattern, and then its pause and repeat count are
            // overridden with the setting's own values.
            FlashJob incomingJob = PredefinedJobs.getJobFor(incomingSetting.getPattern());
            incomingJob.setPause(incomingSetting.getPause());
            incomingJob.setRepeatCount(incomingSetting.getRepeat());
            JobRunnerHolder.runJobIncoming(incomingJob, context, JobRunnerHolder.JobType.INCOMING);
        }
    }

    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start) {
        Log.d(TAG, "onIncomingCallAnswered()");
        // Stopping here ends the incoming flash as soon as the call is picked up.
        isTalkingNow = true;
        JobRunnerHolder.stopJob(context);
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.d(TAG, "onIncomingCallEnded()");
        isTalkingNow = false;
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        Log.d(TAG, "onOutgoingCallStarted()");
        isTalkingNow = true;
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Log.d(TAG, "onOutgoingCallEnded()");
        isTalkingNow = false;
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        if(!Prefs.getFromPrefs(context, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true)){
            return;
        }
        try {
            // Blocks the receiving thread for one second before the busy check and the call-log
            // read; an interrupt is only logged and the method carries on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onMissedCall()");
        // Busy for MISSED returns before any call-log query.
        if (JobRunnerHolder.isBusyFor(JobRunnerHolder.JobType.MISSED)) {
            Log.d(TAG, "Busy for MISSED");
            return;
        }
        Log.d(TAG, "Not busy for MISSED");

        Uri uriCalls = Uri.parse("content://call_log/calls");
        contentResolver = context.getContentResolver();
        // Sorted by _id descending, so the first row is the call inserted most recently.
        Cursor cursor = contentResolver.query(uriCalls, null, null, null, "_id DESC");
        if (cursor != null && cursor.moveToNext()) {
            int indexType = cursor.getColumnIndex(TYPE);
            int indexLast = cursor.getColumnIndex(LAST_MODIFIED);
            int indexId = cursor.getColumnIndex(_ID);

            // When the column is absent the stamp becomes 0, and that later switches the job to
            // the fixed fallback timing.
            if (indexLast != -1) {
                missedCallLastModified = cursor.getLong(indexLast);
            } else {
                missedCallLastModified = 0;
            }
            int type = cursor.getInt(indexType);
            missedCallId = cursor.getString(indexId);

            Log.d(TAG, "Last call type: " + type);
            // The cursor is closed here, before the config work, because only these three values
            // are needed from it.
            cursor.close();
            // The newest row is some other type, for example INCOMING_TYPE, so any flash still
            // running is stopped and no missed-call job starts.
            if (type != CallLog.Calls.MISSED_TYPE) {
                Log.d(TAG, "Call rejected by user");
                JobRunnerHolder.stopJob(context);
                return;
            } else {
                Log.d(TAG, "Call really missed");

                if (gson == null) {
                    gson = new Gson();
                }
                String strConfig = Prefs.getFromPrefs(context.getApplicationContext(), Prefs.MAIN_CONFIG_KEY, "NULL");
                if (strConfig.equals("NULL")) {
                    Log.d(TAG, "strConfig equals NULL");
                    return;
                }

                Configuration configuration = gson.fromJson(strConfig, Configuration.class);
                Setting setting = configuration.getSetting(Configuration.MISSED);

                boolean isEnabled = setting.isEnabled();
                boolean isDnd = setting.isDnd();
                boolean isActiveTime;
                if (isDnd) {
                    int hFrom = setting.getHoursFrom();
                    int mFrom = setting.getMinutesFrom();
                    int hTo = setting.getHoursTo();
                    int mTo = setting.getMinutesTo();
                    isActiveTime = isNotDndTime(hFrom, mFrom, hTo, mTo);
                } else {
                    isActiveTime = true;
                }


                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                boolean isEnabledForRingerMode = true;
                if (am != null) {
                    int rm = am.getRingerMode();
                    Map<Integer, Boolean> modes = setting.getModes();
                    isEnabledForRingerMode = modes.get(rm);
                }
                Log.d(TAG, "missedEnabled = " + isEnabled + " || isEnabledForRingerMode=" + isEnabledForRingerMode);

                boolean isAboveBatteryLimit = getBatteryLevel(context) > setting.getBatteryLimit();

                // The same four gates as for incoming calls, read from the MISSED setting.
                if (isAboveBatteryLimit && isEnabled && isEnabledForRingerMode && isActiveTime) {
                    FlashJob missedJob = PredefinedJobs.getJobFor(setting.getPattern());
                    missedJob.setPause(setting.getPause());
                    missedJob.setRepeatCount(setting.getRepeat());
                    // Without a last-modified stamp the call can't be tracked, so flash a fixed number of times
                    if (missedCallLastModified == 0) {
                        missedJob.setRepeatCount(2);
                        missedJob.setPause(5000);
                    }
                    // The call-log id and stamp are handed over together with the job.
                    JobRunnerHolder.runJobMissed(
                            missedJob, context,
                            JobRunnerHolder.JobType.MISSED,
                            missedCallLastModified,
                            missedCallId);
                } else {
                    Log.d(TAG, "Conditions for missed not meet " + (!isAboveBatteryLimit) + " " + (!isEnabled) + " " + (!isEnabledForRingerMode) + " " + (!isActiveTime));
                }
            }
        } else {
            // Reached when the query gave no cursor or the log is empty; any cursor is closed and
            // nothing flashes.
            Log.e(TAG, "Problems with cursor!");
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
    }

    // Returns true when the current time lies outside the do-not-disturb interval
    public static boolean isNotDndTime(int hoursFrom, int minutesFrom, int hoursTo, int minutesTo) {
        Calendar now = Calendar.getInstance();
        int nowHours = now.get(Calendar.HOUR_OF_DAY);
        int nowMinutes = now.get(Calendar.MINUTE);
        // Times are compared as minutes since midnight, e.g. 22:30 becomes 1350.
        int nowFullMinutes = (nowHours * 60) + nowMinutes;
        int fromFullMinutes = (hoursFrom * 60) + minutesFrom;
        int toFullMinutes = (hoursTo * 60) + minutesTo;
        // A window whose start is after its end crosses midnight: for 22:00 to 07:00 (1320 and
        // 420), only minutes strictly between 420 and 1320, i.e. 07:01 to 21:59, count as outside.
        if (fromFullMinutes > toFullMinutes) {
            if (nowFullMinutes < fromFullMinutes
                    && nowFullMinutes > toFullMinutes) {
                return true;
            }
        } else {
            // A same-day window such as 13:00 to 14:00 counts as outside only before 780 or after
            // 840. Both end minutes count as inside, and when start equals end only that single
            // minute is inside.
            if (nowFullMinutes < fromFullMinutes
                    || nowFullMinutes > toFullMinutes) {
                return true;
            }
        }
        return false;
    }

    /**
     * The battery level in percent. Where the battery manager does not know it (0 or less), it is
     * taken from the last battery broadcast.
     */
    public static int getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a whole percent.
        int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (batteryLevel <= 0) {
            batteryLevel = getBatteryPercentage(context);
        }
        return batteryLevel;
    }

    public static int getBatteryPercentage(Context context) {
        try {
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
            // battery intent without subscribing to later ones.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // Level is scaled to percent and truncated, e.g. 57 of 100 gives 57 and 7 of 15 gives
            // 46.
            float batteryPct = level / (float) scale;

            return (int) (batteryPct * 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while reading the broadcast gives a fixed 40.
        return 40;
    }
}
