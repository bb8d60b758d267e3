/*
 * Plays a FlashJob on the LED from its own thread. Each pass takes the job's action list, switches
 * the LED on or off per action, sleeps for the action's time, then sleeps the job's pause, until
 * the job reports done or a stop is requested. finish() raises the volatile requestStop flag,
 * which the loop checks between steps, and interrupts any sleep in progress. The runner also stops
 * itself when the LED controller is missing or fails, or when the attached missed-call or SMS
 * checker reports the item as seen. The listener is told once, with the runner's id, when it ends.
 */
package com.valrarix.flashoncall;

import android.util.Log;

import com.valrarix.flashJob.Action;
import com.valrarix.flashJob.FlashJob;

import java.util.List;

public class FlashJobRunner extends Thread implements ILedControllerListener {
    private static final String TAG = "FlashJobRunner";

    /**
     * Raised by finish() and by the LED helpers; because the loop checks it around every switch
     * and sleep, a stop takes effect at the next check rather than at the end of a pass.
     */
    private volatile boolean requestStop;
    private volatile boolean isFinished;
    private FlashJob job;
    private IRunnerListener listener;
    /**
     * Returned in onFinished so the listener can tell this runner's end from that of a runner it
     * has since replaced.
     */
    private long id;
    private MissedViewedCheck missedChecker;
    private SMSReadChecker smsChecker;
    private String pkg;
    private LEDController led;

    /**
     * True from the start of run() until the loop ends or finish() runs; the service reads it to
     * decide whether to give this runner a new job or start a fresh one.
     */
    private volatile boolean isRunning;


    public FlashJobRunner(FlashJob job, LEDController led, IRunnerListener listener, long id) {
        Log.d(TAG, "FlashJobRunner constructor");
        this.job = job;
        this.led = led;
        this.listener = listener;
        this.id = id;
    }

    public FlashJobRunner(FlashJob job, LEDController led ,String pkg, IRunnerListener listener, long id) {
        Log.d(TAG, "FlashJobRunner constructor");
        this.job = job;
        this.pkg = pkg;
        this.led = led;
        this.listener = listener;
        this.id = id;
    }


    @Override
    public void run() {
        Log.d(TAG, "start()");

        isRunning = true;

        Outer:
        while (!requestStop) {
            if (job.isDone()) break;

            // The list is taken once per pass, so a job swapped in by updateJob() mid-pass only
            // affects the pause and later passes. Example: on 200 ms, off 300 ms, pause 1000 ms
            // lights the LED 200 ms, keeps it dark 300 ms, then waits 1000 ms.
            List<Action> actions = job.getActionSet().actions;

            Log.d(TAG, "pickJob() " + job.getRepeatCount());
            // Called before the actions are played; it counts down the repetitions that isDone()
            // checks.
            job.pickJob();

            if (requestStop) {
                break;
            }

            for (Action action: actions) {
                Log.d(TAG, "Process action " + action.isOn + " " + action.time);

                if (action.isOn) {
                    if (requestStop) break;
                    turnOnLed();
                } else {
                    if (requestStop) break;
                    turnOffLed();
                }

                if (requestStop) break;
                delay(action.time);

                if (requestStop) break;
            }

            if (requestStop) {
                break Outer;
            }
            if (job.getPause() != 0)
                delay(job.getPause());

            if (requestStop) {
                break Outer;
            }
        }

        //on thread finished
        whileFinished();
    }

    /**
     * Runs on the runner thread whichever way the loop ended, so onFinished is also sent when the
     * job simply finished its repeats.
     */
    private void whileFinished() {
        // Also covers a finish() that came before run() began and set isRunning.
        isRunning = false;
        if (!isFinished) finish();
    }

    /**
     * Synchronized and guarded by isFinished, so repeated or concurrent calls notify the listener
     * once. requestStop is set before the interrupt, so a sleep cut short in delay() returns to a
     * loop that sees the stop. The listener runs on whichever thread called finish().
     */
    public synchronized void finish() {
        Log.d(TAG, "Finish runner");


        if (isFinished) return;

        isFinished = true;
        requestStop = true;

        isRunning = false;

        this.interrupt();

        Log.d(TAG, "Runner finished");

        if (listener != null) {
            Log.d(TAG, "Notify Listener");
            listener.onFinished(id);
        } else {
            Log.d(TAG, "LISTENER IS NULL!");
        }
    }

    public boolean isRunning() {
        return isRunning;
    }


    /**
     * An interrupt from finish() ends the sleep early and is swallowed here; the caller then sees
     * requestStop and leaves.
     */
    private void delay(long time) {
        long timeBefore = System.currentTimeMillis();
        Log.d(TAG, "START SLEEP: " + System.currentTimeMillis());

        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Log.d(TAG, "THREAD INTERRUPTED");
            e.printStackTrace();
        }

        Log.d(TAG, "STOP SLEEP: " + System.currentTimeMillis());
        long timeAfter = System.currentTimeMillis();

        Log.d(TAG, "SLEEPED: " + (timeAfter-timeBefore));


    }

    /**
     * A seen missed call or read SMS stops the runner and returns before touching the LED. A
     * destroyed service only skips the switch-on, without stopping the loop.
     */
    private void turnOnLed() {
        Log.d(TAG, "Turning on LED");

        if (isMissedModified()) {
            requestStop = true;
            return;
        }

        if (isSmsViewed()) {
            requestStop = true;
            return;
        }

        if (led == null) {
            requestStop = true;
            Log.d(TAG, "Turn on error LEDController is null");
        } else {
            try {
                if (listener != null && listener.isDestroyed()) {
                    Log.d(TAG, "FlashService destroyed. No need to turn on led");
                } else {
                    led.turnOnLED();
                }

            } catch (Exception e) {
                Log.d(TAG, "Turn on error " + e.toString());
                requestStop = true;
                e.printStackTrace();

            }
        }

        Log.d(TAG, "LED turned ON");
    }

    /**
     * Unlike turnOnLed, a seen item only raises the stop flag and the LED is still switched off,
     * so a stop on a dark step leaves it off.
     */
    private void turnOffLed() {
        Log.d(TAG, "Turn off LED by Runner");
        if (isMissedModified()) {
            requestStop = true;
        }
        if (isSmsViewed()) {
            requestStop = true;
        }

        if (led != null) {
            Log.d(TAG, "led != null");
            try {
                led.turnOffLED();

            } catch (Exception e) {
                Log.d(TAG, "Turn off error " + e.toString());
                requestStop = true;
                e.printStackTrace();
            }
        } else {
            requestStop = true;
            Log.d(TAG, "Turn off error LEDController is null");
        }
    }

    /**
     * Gives a running runner a newer job without restarting the thread; run() reads the new job at
     * its next check.
     */
    public void updateJob(FlashJob job, String pkg) {
        this.job = job;
        this.pkg = pkg;
    }

    public void updateJob(FlashJob job) {
        this.job = job;
        this.pkg = "EMPTY";
    }

    /**
     * Only acts while the shared JobRunnerHolder.jobType is MISSED; with no checker, or one that
     * cannot report, flashing continues.
     */
    private boolean isMissedModified() {
        if (JobRunnerHolder.jobType == JobRunnerHolder.JobType.MISSED) {
            if (missedChecker == null) return false;
            if (!missedChecker.isMissedModifiedAvailable()) return false;
            if (missedChecker.isLastMissedCallModified()) {
                Log.d(TAG, "Missed call viewed");
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    private boolean isSmsViewed() {
        if (JobRunnerHolder.jobType == JobRunnerHolder.JobType.SMS) {
            if (smsChecker == null) return false;
            Log.d(TAG, "Check SMS");
            return smsChecker.isSmsViewed();
        } else {
            return false;
        }
    }



    public String getPkg() {
        return pkg;
    }

    public void setMissedChecker(MissedViewedCheck missedChecker) {
        this.missedChecker = missedChecker;
    }

    public void setSMSChecker(SMSReadChecker smsChecker) {
        this.smsChecker = smsChecker;
    }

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
     * Implemented by FlashService: isDestroyed is asked before each LED-on, and onFinished gets
     * the runner's id once.
     */
    public interface IRunnerListener {
        boolean isDestroyed();
        void onFinished(long id);
    }
}
