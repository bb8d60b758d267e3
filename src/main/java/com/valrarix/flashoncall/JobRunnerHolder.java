package com.valrarix.flashoncall;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.valrarix.flashJob.FlashJob;

/**
 * Starts and stops FlashService for the receivers, and remembers which kind of job flashes now.
 * FlashService sets jobType back to NO_JOB when it is destroyed.
 */
public class JobRunnerHolder {
    private static final String TAG = "JobRunnerHolder";

    /**
     * Set before the service starts, so an event arriving in the meantime already finds the job
     * busy.
     */
    public static JobType jobType = JobType.NO_JOB;

    public enum JobType {
        NO_JOB, INCOMING, MISSED, SMS, NOTIFICATION
    }

    public static void runJobIncoming(FlashJob job, Context context, JobType type) {
        runJob(job, context, type, 0, null, null, null);
    }

    public static void runJobMissed(FlashJob job, Context context, JobType type, long lastModified, String callId) {
        runJob(job, context, type, lastModified, callId, null, null);
    }

    public static void runJobSMS(FlashJob job, Context context, JobType type, String smsId) {
        runJob(job, context, type, 0, null, smsId, null);
    }

    public static void runJobNotification(FlashJob job, Context context, JobType type, String pkg) {
        runJob(job, context, type, 0, null, null, pkg);
    }

    /**
     * Extras that do not apply to the type are null or 0. A service started this way must call
     * startForeground soon after it starts.
     */
    private static void runJob(FlashJob job, Context context, JobType type, long lastModified, String callId, String smsId, String pkg) {
        Log.d(TAG, "Run job " + type);
        jobType = type;
        Intent intent = new Intent(context, FlashService.class);
        intent.putExtra("COMMAND", FlashService.Command.START);
        intent.putExtra("TYPE", type);
        intent.putExtra("JOB", job);
        intent.putExtra("LAST_MODIFIED", lastModified);
        intent.putExtra("CALL_ID", callId);
        intent.putExtra("SMS_ID", smsId);
        intent.putExtra("PKG", pkg);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * jobType is not reset here; that happens only when FlashService is destroyed.
     */
    public static void stopJob(Context context) {
        Log.d(TAG, "Stop job " + jobType);
        context.stopService(new Intent(context, FlashService.class));
    }

    /**
     * True while a job of the same type flashes, or a more urgent one: calls come before SMS, and
     * SMS before notifications. An incoming and a missed call replace each other.
     */
    public static boolean isBusyFor(JobType type) {
        // Example: while SMS flashes (2), a NOTIFICATION is refused (1) but an INCOMING call goes
        // through (3). With NO_JOB (0), only a NO_JOB request would be refused.
        return jobType == type || urgency(jobType) > urgency(type);
    }

    private static int urgency(JobType type) {
        switch (type) {
            case INCOMING:
            case MISSED:
                return 3;
            case SMS:
                return 2;
            case NOTIFICATION:
                return 1;
            default:
                return 0;
        }
    }
}
