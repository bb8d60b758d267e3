/*
 * Covers message-driven flashing. An SMS_RECEIVED broadcast starts FlashService with the new
 * message's SMS_ID, and a posted notification from a chosen app starts it with PKG. The service
 * runs until the SMS is marked read or the screen turns on. Further tests cover what suppresses a
 * start: a disabled setting, the master flag off, an interactive screen, another app's package, or
 * a running SMS job. setUp marks the screen as not interactive, which the notification path needs.
 */
package com.valrarix.flashoncall;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.valrarix.configuration.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.valrarix.flashoncall.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageFlashTest {

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        // Notification flashing only starts while the screen is off, as the second notification
        // test shows, so every test starts with it off.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    private static void smsReceived() {
        TestPhone.broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
    }

    private static void post(String pkg) {
        // Builds a fresh listener service per post. The package is used as both package fields of
        // the StatusBarNotification, with id 1.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void smsFlashesUntilItIsRead() throws Exception {
        TestPhone.config(100, 0);
        // In the inbox rows the second column decides readness: 0 is unread and 1 read, as
        // smsCountsAsReadWhenMarkedReadOrGone shows.
        TestPhone.db.execSQL("INSERT INTO inbox VALUES (7, 0)");
        smsReceived();
        ServiceController<FlashService> service = TestPhone.runStartedService();
        assertEquals(JobRunnerHolder.JobType.SMS, service.get().jobType);
        TestPhone.waitFor(TestPhone.torchLit());

        // Marking the row read must make the service stop itself; waitFor polls until it does.
        TestPhone.db.execSQL("UPDATE inbox SET read = 1");
        TestPhone.waitFor(TestPhone.stoppedBySelf(service));
    }

    @Test
    public void smsStoredJustAfterTheBroadcastIsTheOneTracked() {
        TestPhone.config(100, 0);
        TestPhone.db.execSQL("INSERT INTO inbox VALUES (6, 1)");
        // Row 6 is already read when the broadcast arrives. Unread row 7 is inserted 300 ms later,
        // and the started service must carry "7", so the receiver tracks the message stored after
        // the broadcast.
        new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(300);
                TestPhone.db.execSQL("INSERT INTO inbox VALUES (7, 0)");
            }
        }.start();
        smsReceived();
        assertEquals("7", shadowOf(app).getNextStartedService().getStringExtra("SMS_ID"));
    }

    @Test
    public void noSmsFlashWhenDisabledOrMasterOff() throws Exception {
        TestPhone.db.execSQL("INSERT INTO inbox VALUES (7, 0)");
        Configuration config = TestPhone.config(100, 0);
        config.getSetting(Configuration.SMS).setEnabled(false);
        TestPhone.store(config);
        smsReceived();
        assertNull(shadowOf(app).getNextStartedService());

        // Restores an enabled configuration so that only the master flag turned off below blocks
        // the start.
        TestPhone.config(100, 0);
        Prefs.saveToPrefs(app, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, false);
        smsReceived();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void chosenAppsNotificationFlashesItsPatternWhileTheScreenIsOffUntilItTurnsOn() throws Exception {
        TestPhone.config(100, 0);
        post("com.example.chat");
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.example.chat", intent.getStringExtra("PKG"));
        // The service is built from the captured start intent; startCommand(0, 1) passes flags 0
        // and start id 1.
        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class, intent).create().startCommand(0, 1);
        assertEquals(JobRunnerHolder.JobType.NOTIFICATION, service.get().jobType);
        TestPhone.waitFor(TestPhone.torchLit());

        // Turning the screen on is what stops the notification flash.
        TestPhone.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void noNotificationFlashForOtherAppsScreenOnDisabledOrWhileAnSmsFlashes() throws Exception {
        Configuration config = TestPhone.config(100, 0);
        post("com.example.other");
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        post("com.example.chat");
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        // A running SMS job blocks NOTIFICATION in the isBusyFor table. It is reset to NO_JOB
        // right after so the next check fails only because of the disabled setting.
        JobRunnerHolder.jobType = JobRunnerHolder.JobType.SMS;
        post("com.example.chat");
        assertNull(shadowOf(app).getNextStartedService());
        JobRunnerHolder.jobType = JobRunnerHolder.JobType.NO_JOB;

        config.getSetting(Configuration.NOTIFICATIONS).setEnabled(false);
        TestPhone.store(config);
        post("com.example.chat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void smsCountsAsReadWhenMarkedReadOrGone() {
        TestPhone.db.execSQL("INSERT INTO inbox VALUES (7, 0), (8, 1)");
        android.content.ContentResolver resolver = app.getContentResolver();
        assertFalse(new SMSReadChecker("7", resolver).isSmsViewed());
        assertTrue(new SMSReadChecker("8", resolver).isSmsViewed());
        // An id with no row at all, such as 9, also counts as viewed.
        assertTrue(new SMSReadChecker("9", resolver).isSmsViewed());
    }
}
