/*
 * Runs flash jobs as an Android foreground service. Each start intent carries a Command, a
 * JobType, a FlashJob and type-specific extras; START makes the service ensure an LED controller,
 * take a timed partial wake lock and hand the job to a FlashJobRunner thread. A runner still
 * playing is reused with the new job; otherwise a runner with a fresh nanoTime id replaces it. The
 * service stops itself when the current runner reports its end, or when a user-present or screen
 * broadcast arrives while the runner plays. onDestroy tears down LED, runner, wake lock and
 * receiver.
 */
package com.valrarix.flashoncall;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.valrarix.flashJob.Action;
import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashoncall.JobRunnerHolder.JobType;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class FlashService extends Service implements ILedControllerListener, FlashJobRunner.IRunnerListener {
    private static final String TAG = "FlashService";

    private LEDController led;


    /**
     * Set from the TYPE extra in startJob() and used there to pick the runner setup and the
     * broadcast filter. It is separate from JobRunnerHolder.jobType, which the runner reads and
     * this class only resets in onDestroy().
     */
    public JobType jobType = JobType.NO_JOB;

    /**
     * At most one runner is referenced; a replaced runner is finished before this field is
     * overwritten.
     */
    private FlashJobRunner runner;

    private PowerManager.WakeLock mWakeLock;

    private UserPresentBroadcastReceiver userPresentBroadcastReceiver;

    /**
     * Volatile because runner threads read it through isDestroyed().
     */
    private volatile boolean isDestroyed;

    /**
     * Id of the current runner; onFinished ignores any other id, so a replaced runner that ends
     * cannot stop the service.
     */
    private long runnerId;


    public FlashService() {}



    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Enters the foreground at once with the idle text, before any command is handled.
        showNotification(JobType.NO_JOB);

        isDestroyed = false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one without a COMMAND extra only refreshes the idle notification.
        if (intent == null || intent.getSerializableExtra("COMMAND") == null) {

            showNotification(JobType.NO_JOB);
        } else {
            Log.d(TAG, "onStartCommand " + intent.getSerializableExtra("COMMAND"));
            long timeBefore = System.currentTimeMillis();
            handleMessage(intent);
            long timeAfter = System.currentTimeMillis();
            Log.d(TAG, "Message handled in " + (timeAfter - timeBefore));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maps the job type to the title (any other value, NO_JOB included, gives "LED") and re-enters
     * the foreground with it. The id falls in 1000..9998 because nextInt(8999) yields 0..8998.
     */
    private void showNotification(JobType jobType) {

        String notificationText = "LED";
        if (jobType == JobType.INCOMING) {
            notificationText = getString(R.string.incoming);
        } else if (jobType == JobType.SMS) {
            notificationText = "SMS";
        } else if (jobType == JobType.MISSED) {
            notificationText = getString(R.string.missed);
        } else if (jobType == JobType.NOTIFICATION) {
            notificationText = getString(R.string.notifications);
        }

        int notificationNumber = 1000 + new Random().nextInt(8999);
        String NOTIFICATION_CHANNEL_ID = "my_channel_id_01";


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channels exist from Android O on; this one has minimum importance with
        // lights and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"Flash On Call Notifications", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Flash on call LED");
            channel.enableLights(false);
            channel.setVibrationPattern(new long[]{0 });
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification sends the valrarix_notification_stop broadcast to
        // NotificationDeleteReceiver instead of opening an activity.
        Intent stopNotifyReceiver = new Intent(this, NotificationDeleteReceiver.class);
        stopNotifyReceiver.setAction("valrarix_notification_stop");
        PendingIntent stopNotifyPendIntent = PendingIntent.getBroadcast(this, 0, stopNotifyReceiver, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notification.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.baseline_flash_on_black_36)
                .setTicker("Flash on call LED service")
                .setContentTitle(notificationText)
                .setOngoing(true)
                .setContentIntent(stopNotifyPendIntent)
                .setContentText(getString(R.string.press_to_disable));

        startForeground(notificationNumber, notification.build());
    }


    //handle command sent with the start intent
    private synchronized void handleMessage(Intent intent) {

        // Synchronized so intents are handled one at a time. Only START starts a job; every other
        // command, STOP included, just shows the idle notification. A START arriving after
        // onDestroy() updates the notification but starts nothing.
        Command command = (Command) intent.getSerializableExtra("COMMAND");

        switch (command) {
            case START:
                showNotification((JobType) intent.getSerializableExtra("TYPE"));
                if (!isDestroyed) startJob(intent);
                break;

                default:
                    showNotification(JobType.NO_JOB);
                    break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Raised before teardown so a runner about to switch the LED on skips it.
        isDestroyed = true;
        Log.d(TAG, "onDestroy");

        // Finishing the runner here calls back into onFinished, which sees isDestroyed and does
        // not call stopSelf again.
        releaseLed();
        releaseRunner();
        releaseWakeLock();

        JobRunnerHolder.jobType = JobType.NO_JOB;

        unregisterUserPresentReceiver();

    }

    /**
     * Estimates the job's length in milliseconds as (sum of action times + pause) × repeat count.
     * Example: actions of 200 and 300 ms, pause 1000 ms, 3 repeats give (500 + 1000) × 3 = 4500
     * ms.
     */
    private long analyzeJobTime(FlashJob job) {
        List<Action> actionSet = job.getActionSet().actions;

        long sleeps = 0;

        for (Action action : actionSet) {
            sleeps += action.time;
        }

        return (sleeps + job.getPause()) * job.getRepeatCount();
    }


    @SuppressLint("InvalidWakeLockTag")
    private void wakelock(FlashJob job) throws NullPointerException {
        Log.d(TAG, "wakelock()");

        // The estimate is the lock's timeout, so the lock lapses on its own if nothing releases
        // it. A lock still held from an earlier job is released first, so at most one is held.
        long time = analyzeJobTime(job);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        //noinspection ConstantConditions
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flash_on_call_wakelock");
        mWakeLock.acquire(time);

        Log.d(TAG, "Wakelock for " + time);
    }

    private void startJob(Intent intent) {
        jobType = (JobType) intent.getSerializableExtra("TYPE");

        // A controller is built only when missing or reporting itself broken; otherwise the same
        // one is shared with every runner.
        if (led == null || led.isBroken()) initLed();

        // A wake lock failure is only logged; the job still starts.
        try {
            wakelock((FlashJob) intent.getSerializableExtra("JOB"));
        } catch (Exception e) {
            Log.d(TAG, "Error wakelock()");
            e.printStackTrace();
        }

        switch (jobType) {
            case NOTIFICATION:
                notification((FlashJob) intent.getSerializableExtra("JOB"), intent.getStringExtra("PKG"));
                break;

            case INCOMING:
                incoming((FlashJob) intent.getSerializableExtra("JOB"));
                break;

            case MISSED:
                // LAST_MODIFIED defaults to 0 when the extra is absent.
                MissedViewedCheck missedChecker = new MissedViewedCheck(getApplicationContext().getContentResolver(), intent.getLongExtra("LAST_MODIFIED", 0), intent.getStringExtra("CALL_ID"));
                missed((FlashJob) intent.getSerializableExtra("JOB"), missedChecker);
                break;

            case SMS:
                SMSReadChecker smsReadChecker = new SMSReadChecker(intent.getStringExtra("SMS_ID"), getApplicationContext().getContentResolver());
                sms((FlashJob) intent.getSerializableExtra("JOB"), smsReadChecker);
                break;
        }

        // Registered after the runner is set up, replacing any earlier receiver, so the filter
        // matches the newest job type.
        registerUserPresentReceiver(jobType);

    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            Log.d(TAG, "Release wakelock");
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void releaseLed() {
        Log.d(TAG, "Release LED");
        if (led != null) {
            Log.d(TAG, "Call led.destroy from onDestroy()");
            led.destroy();
            led = null;
        }
    }

    /**
     * Only a running runner is finished; one that already ended has notified its listener.
     */
    private void releaseRunner() {
        if (runner != null && runner.isRunning()) {
            Log.d(TAG, "Release Runner");
            runner.finish();
            runner = null;
        }
    }

    /**
     * A running runner gets the new job and checker in place. Otherwise runnerId is renewed before
     * the old runner's finish(), so that runner's onFinished carries a stale id and is ignored,
     * and a new runner starts with the current LED controller.
     */
    private void sms(FlashJob job, SMSReadChecker sms) {
        Log.d(TAG, "process job for sms");

        if (runner == null) {
            runnerId = System.nanoTime();
            runner = new FlashJobRunner(job, led, this, runnerId);
            runner.setSMSChecker(sms);
            runner.start();
        } else {
            if (runner.isRunning()) {
                runner.setSMSChecker(sms);
                runner.updateJob(job);
            } else {
                runnerId = System.nanoTime();
                runner.finish();
                runner = new FlashJobRunner(job, led, this, runnerId);
                runner.setSMSChecker(sms);
                runner.start();
            }
        }
    }

    /**
     * Same flow as sms(), with a missed-call checker.
     */
    private void missed(FlashJob job, MissedViewedCheck missed) {
        Log.d(TAG, "process job for missed");

        if (runner == null) {
            runnerId = System.nanoTime();
            runner = new FlashJobRunner(job, led, this, runnerId);
            runner.setMissedChecker(missed);
            runner.start();
        } else {
            if (runner.isRunning()) {
                runner.setMissedChecker(missed);
                runner.updateJob(job);
            } else {
                runnerId = System.nanoTime();
                runner.finish();
                runner = new FlashJobRunner(job, led, this, runnerId);
                runner.setMissedChecker(missed);
                runner.start();
            }
        }

    }

    /**
     * No checker is attached, so an incoming-call job runs until done, finished, or ended by a
     * broadcast.
     */
    private void incoming(FlashJob job) {
        Log.d(TAG, "process job for incoming");
        if (runner == null) {
            runnerId = System.nanoTime();
            runner = new FlashJobRunner(job, led, this, runnerId);
            runner.start();
        } else {
            if (runner.isRunning()) {
                runner.updateJob(job);
            } else {
                runnerId = System.nanoTime();
                runner.finish();
                runner = new FlashJobRunner(job, led, this, runnerId);
                runner.start();
            }
        }
    }

    /**
     * Uses the constructor that keeps pkg, and updates pass pkg along with the job.
     */
    private void notification(FlashJob job, String pkg) {

        if (runner == null) {
            Log.d(TAG, "Start new runner");
            runnerId = System.nanoTime();
            runner = new FlashJobRunner(job, led, pkg, this, runnerId);
            runner.start();
        } else {
            if (runner.isRunning()) {
                Log.d(TAG, "Update job " + jobType + " " + pkg);
                runner.updateJob(job, pkg);
            } else {
                Log.d(TAG, "Runner is not destroyed " + jobType + " " + pkg);
                runnerId = System.nanoTime();
                runner.finish();
                runner = new FlashJobRunner(job, led, pkg, this, runnerId);
                runner.start();
            }
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The service is the controller's listener, whose callbacks here do nothing. If construction
     * throws, led keeps its earlier value, possibly null, and a runner given a null controller
     * stops at its first LED switch.
     */
    private void initLed() {
        Log.d(TAG, "initLed");
        try {
            led = new LEDController(getApplicationContext(), this, null);
        } catch (Exception e) {
            Log.d(TAG, "Init led error");
            Log.d(TAG, String.valueOf(e.getMessage()));
            Toast.makeText(getApplicationContext(), "Oops, something went wrong", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * When the receiver fires while the runner plays, the service stops itself and onDestroy()
     * then finishes the runner. It is registered on the application context and must be
     * unregistered there too.
     */
    private void registerUserPresentReceiver(JobType type) {

        if (userPresentBroadcastReceiver != null)
        {
            unregisterUserPresentReceiver();
        }

        IntentFilter intentFilter = getIntentFilterFor(type);

        UserPresentEventListener eventListener = new UserPresentEventListener() {
            @Override
            public void onEventReceived()
            {
                if (runner != null && runner.isRunning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                        stopSelf();
                    } else {
                        stopSelf();
                    }
                }
            }
        };

        userPresentBroadcastReceiver = new UserPresentBroadcastReceiver(eventListener);
        getApplicationContext().registerReceiver(userPresentBroadcastReceiver, intentFilter);

    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; that case is only logged.
     */
    private void unregisterUserPresentReceiver() {
        if (userPresentBroadcastReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(userPresentBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Can't unregister receiver " + userPresentBroadcastReceiver);
            }
        }
    }

    /**
     * ACTION_USER_PRESENT is always included; INCOMING omits SCREEN_ON and MISSED omits
     * SCREEN_OFF. So an incoming-call job listens for unlock and screen off, a missed-call job for
     * unlock and screen on, and SMS or notification jobs for all three.
     */
    private IntentFilter getIntentFilterFor(JobType type) {
        //Intent filter determine which events we get
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        if (type != JobType.INCOMING) {
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        }

        if (type != JobType.MISSED) {
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        return intentFilter;
    }

    @Override
    public void onFinished(long id) {
        // Called on whichever thread ran the runner's finish(). Only the current runner's end
        // stops the service, and not once onDestroy() has run.
        if (runnerId != id) return;

        if (!isDestroyed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
                stopSelf();
            } else {
                stopSelf();
            }

        }
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * All four LED controller callbacks are ignored.
     */
    @Override
    public void cameraStartFailed(Exception e) {
        //do nothing
    }

    @Override
    public void cameraStartSuccess() {
        //do nothing
    }

    @Override
    public void cameraNull() {
        //do nothing
    }

    @Override
    public void cameraFailed(Exception e) {
        //do nothing
    }

    /**
     * Sent as the COMMAND extra; handleMessage acts only on START.
     */
    public enum Command implements Serializable {
        START, STOP
    }

}
