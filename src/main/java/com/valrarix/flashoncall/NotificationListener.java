/*
 * Runs a chain of checks for each posted notification and returns at the first that fails: master
 * switch, a job that already has priority, screen on, missing configuration, and an app without
 * its own setting. It then requires the NOTIFICATIONS setting to be enabled, the battery above its
 * limit, the current ringer mode allowed and the time outside the do-not-disturb hours, and starts
 * a NOTIFICATION job through JobRunnerHolder with the app's pattern, pause and repeat.
 */
package com.valrarix.flashoncall;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashJob.PredefinedJobs;
import com.google.gson.Gson;

/**
 * Flashes for the notifications of the apps the user has chosen, with each app's own pattern,
 * repeat and pause, under the NOTIFICATIONS setting's conditions.
 */
public class NotificationListener extends NotificationListenerService {
    private static final String TAG = "NotificationListener";
    private Gson gson;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!Prefs.getFromPrefs(this, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true)) {
            return;
        }
        // Skips while another NOTIFICATION job or a call or SMS job flashes, by JobRunnerHolder's
        // urgency order.
        if (JobRunnerHolder.isBusyFor(JobRunnerHolder.JobType.NOTIFICATION)) {
            Log.d(TAG, "Busy for NOTIFICATION");
            return;
        }
        // Notifications flash only while the screen is off, as the tip on the notifications
        // screen tells the user.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isInteractive()) {
            return;
        }
        // The configuration is parsed from Prefs on every notification, so settings stored by
        // MainActivity apply at once.
        String strConfig = Prefs.getFromPrefs(getApplicationContext(), Prefs.MAIN_CONFIG_KEY, "NULL");
        if (strConfig.equals("NULL")) {
            Log.d(TAG, "strConfig equals NULL");
            return;
        }
        if (gson == null) {
            gson = new Gson();
        }
        Configuration configuration = gson.fromJson(strConfig, Configuration.class);
        Setting setting = configuration.getSetting(Configuration.NOTIFICATIONS);
        IndividualAppSetting appSetting = configuration.getPackageSetting(sbn.getPackageName());
        if (appSetting == null) {
            return;
        }

        boolean isActiveTime = !setting.isDnd() || PhoneCallBroadcastReceiverImpl.isNotDndTime(
                setting.getHoursFrom(), setting.getMinutesFrom(), setting.getHoursTo(), setting.getMinutesTo());
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // getModes is indexed by the ringer mode; without an AudioManager the mode check passes.
        boolean isEnabledForRingerMode = am == null || setting.getModes().get(am.getRingerMode());
        // Strictly above: with a limit of 20, a level of 20 does not flash.
        boolean isAboveBatteryLimit = PhoneCallBroadcastReceiverImpl.getBatteryLevel(this) > setting.getBatteryLimit();

        Log.d(TAG, "notificationsEnabled = " + setting.isEnabled() + " || isEnabledForRingerMode=" + isEnabledForRingerMode + " || isActiveTime=" + isActiveTime);

        if (setting.isEnabled() && isAboveBatteryLimit && isEnabledForRingerMode && isActiveTime) {
            FlashJob job = PredefinedJobs.getJobFor(appSetting.getPattern());
            // The predefined job for the pattern gets the app's own pause and repeat count in
            // place of its own.
            job.setPause(appSetting.getPause());
            job.setRepeatCount(appSetting.getRepeat());
            JobRunnerHolder.runJobNotification(job, this, JobRunnerHolder.JobType.NOTIFICATION, sbn.getPackageName());
        }
    }
}
