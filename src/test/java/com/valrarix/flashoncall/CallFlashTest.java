/*
 * Drives the phone-call path end to end under Robolectric: each test stores a configuration
 * through TestPhone, sends PHONE_STATE_CHANGED broadcasts, and then checks which FlashService
 * start or stop intents were recorded, what the started service did to the torch, and the
 * JobRunnerHolder job type. Missed-call tests also write rows into TestPhone's calls table and
 * change them to end the flashing.
 */
package com.valrarix.flashoncall;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashJob.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.valrarix.flashoncall.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallFlashTest {

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    /**
     * Only EXTRA_STATE is set, so the receiver sees a null incoming number.
     */
    private static void callState(String state) {
        TestPhone.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /** A call that rings and then ends unanswered; the INCOMING start it asked for is dropped. */
    private static void ringOut() {
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        // Discarding the INCOMING start leaves the next recorded start, if any, to be the one
        // caused by the IDLE broadcast.
        shadowOf(app).getNextStartedService();
        callState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    @Test
    public void ringingFlashesUntilAnswered() throws Exception {
        TestPhone.config(100, 0);
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        ServiceController<FlashService> service = TestPhone.runStartedService();
        assertEquals(JobRunnerHolder.JobType.INCOMING, service.get().jobType);
        TestPhone.waitFor(TestPhone.torchLit());

        // Answering is expected to request a stop; after the service is destroyed and 300 ms have
        // passed, the torch must be off and JobRunnerHolder back at NO_JOB.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        Thread.sleep(300);
        assertFalse(shadowOf(app.getSystemService(android.hardware.camera2.CameraManager.class)).getTorchMode("0"));
        assertEquals(JobRunnerHolder.JobType.NO_JOB, JobRunnerHolder.jobType);
    }

    @Test
    public void missedCallFlashesUntilItsCallLogRowChanges() throws Exception {
        TestPhone.config(100, 0);
        // Row 1 has last_modified 100; the ring-out then has to start a MISSED job that keeps
        // flashing until that value changes.
        TestPhone.db.execSQL("INSERT INTO calls VALUES (1, 3, 100)");
        ringOut();
        ServiceController<FlashService> service = TestPhone.runStartedService();
        assertEquals(JobRunnerHolder.JobType.MISSED, service.get().jobType);
        TestPhone.waitFor(TestPhone.torchLit());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // 200 differs from the recorded 100, so the call counts as seen and the service is
        // expected to stop itself.
        TestPhone.db.execSQL("UPDATE calls SET last_modified = 200");
        TestPhone.waitFor(TestPhone.stoppedBySelf(service));
    }

    @Test
    public void missedCallWithoutLastModifiedFlashesTwiceAndOtherCallTypesStop() throws Exception {
        TestPhone.config(100, 0);
        TestPhone.db.execSQL("INSERT INTO calls VALUES (1, 3, NULL)");
        ringOut();
        FlashJob job = (FlashJob) shadowOf(app).getNextStartedService().getSerializableExtra("JOB");
        // With no last-modified value to compare, the job is expected to be limited to two
        // repeats.
        assertEquals(2, job.getRepeatCount());

        // A newer row with a different second value must start nothing and instead request a stop.
        TestPhone.db.execSQL("INSERT INTO calls VALUES (2, 5, 300)");
        ringOut();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void noFlashWhenDisabledMasterOffRingerModeOffBatteryLowOrDoNotDisturb() throws Exception {
        // Each round changes one condition from a passing configuration and expects no
        // FlashService start.
        for (int i = 0; i < 6; i++) {
            TestPhone.resetCalls();
            Configuration config = TestPhone.config(100, 0);
            Setting incoming = config.getSetting(Configuration.INCOMING);
            switch (i) {
                case 0: incoming.setEnabled(false); break;
                case 1: Prefs.saveToPrefs(app, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, false); break;
                case 2: incoming.setNormalMode(false); break;
                // A battery level equal to the limit must not flash, since the level has to be
                // strictly above it.
                case 3: TestPhone.battery(incoming.getBatteryLimit()); break;
                case 4: incoming.setDnd(true); incoming.setHoursFrom(0); incoming.setMinutesFrom(0); incoming.setHoursTo(23); incoming.setMinutesTo(59); break;
                case 5: config.setSetting(Configuration.INCOMING, new Setting(true, true, true, true, 20, "1,2,3,4,5,6,7", 0, 23, 0, 59, true, Pattern.SMS, 100, 0)); break;
            }
            TestPhone.store(config);
            callState(TelephonyManager.EXTRA_STATE_RINGING);
            assertNull("case " + i, shadowOf(app).getNextStartedService());
            // Case 1 and case 3 change state outside the stored configuration, so the master
            // switch and battery are reset before the next round.
            Prefs.saveToPrefs(app, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true);
            TestPhone.battery(80);
        }
    }

    @Test
    public void batteryLevelUnknownToTheBatteryManagerIsTakenFromTheBatteryBroadcast() throws Exception {
        TestPhone.config(100, 0);
        // The battery manager reports 0 here, so the start depends on the level of 80 out of 100
        // read from the sticky ACTION_BATTERY_CHANGED broadcast.
        TestPhone.battery(0);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationTapAndUnlockStopButScreenOnDoesNotStopIncoming() throws Exception {
        TestPhone.config(100, 0);
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        ServiceController<FlashService> service = TestPhone.runStartedService();
        TestPhone.waitFor(TestPhone.torchLit());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.contentIntent.send();
        // The tap's broadcast is delivered only when the main looper runs, which then must lead to
        // a stop request.
        shadowOf(app.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStoppedService());

        // The screen turning on alone must not stop an incoming-call job; unlocking, sent as
        // ACTION_USER_PRESENT, must make the service stop itself.
        TestPhone.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        TestPhone.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void aJobThatEndsByItselfStopsTheServiceAndClearsTheJobType() throws Exception {
        TestPhone.config(1, 0);
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        ServiceController<FlashService> service = TestPhone.runStartedService();
        TestPhone.waitFor(TestPhone.stoppedBySelf(service));
        // TestPhone.torch records each torch switch, so the job is expected to light the LED once
        // and turn it off before stopping itself.
        assertEquals(java.util.Arrays.asList(true, false), TestPhone.torch);

        service.destroy();
        assertEquals(JobRunnerHolder.JobType.NO_JOB, JobRunnerHolder.jobType);
    }
}
