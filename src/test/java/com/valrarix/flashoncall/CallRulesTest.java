/*
 * Robolectric tests for the call-side rules: how a sequence of phone-state broadcasts turns into
 * call callbacks, which running job type blocks a newly asked one, how do-not-disturb windows
 * behave with and without crossing midnight, and when a missed call counts as seen against the
 * fake calls table. Each test starts from TestPhone.setUp().
 */
package com.valrarix.flashoncall;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valrarix.flashoncall.JobRunnerHolder.JobType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    @Test
    public void callStatesBecomeTheCallEvents() {
        final List<String> events = new ArrayList<>();
        PhoneCallBroadcastReceiver receiver = new PhoneCallBroadcastReceiver() {
            protected void onIncomingCallReceived(Context c, String n, Date s) { events.add("received"); }
            protected void onIncomingCallAnswered(Context c, String n, Date s) { events.add("answered"); }
            protected void onIncomingCallEnded(Context c, String n, Date s, Date e) { events.add("incomingEnded"); }
            protected void onOutgoingCallStarted(Context c, String n, Date s) { events.add("outgoingStarted"); }
            protected void onOutgoingCallEnded(Context c, String n, Date s, Date e) { events.add("outgoingEnded"); }
            protected void onMissedCall(Context c, String n, Date s) { events.add("missed"); }
        };
        // Traced through the expected list: RINGING, OFFHOOK, IDLE give received, answered,
        // incomingEnded. OFFHOOK with no ring before it gives outgoingStarted, then IDLE gives
        // outgoingEnded. A second RINGING in a row adds nothing, and IDLE without an answer gives
        // missed rather than incomingEnded.
        String[] states = {"RINGING", "OFFHOOK", "IDLE", "OFFHOOK", "IDLE", "RINGING", "RINGING", "IDLE"};
        for (String state : states) {
            receiver.onReceive(TestPhone.app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        }
        assertEquals(Arrays.asList("received", "answered", "incomingEnded", "outgoingStarted", "outgoingEnded", "received", "missed"), events);
    }

    @Test
    public void busyForTheSameOrAMoreUrgentJobOnly() {
        JobType[] asked = {JobType.INCOMING, JobType.MISSED, JobType.SMS, JobType.NOTIFICATION};
        // Rows are looked up by running.ordinal(), so their order must follow the JobType
        // declaration with NO_JOB first. Columns follow the order of asked. For example, a running
        // INCOMING job blocks INCOMING, SMS and NOTIFICATION but not MISSED.
        boolean[][] busy = {
                {false, false, false, false}, // NO_JOB
                {true, false, true, true},    // INCOMING
                {false, true, true, true},    // MISSED
                {false, false, true, true},   // SMS
                {false, false, false, true},  // NOTIFICATION
        };
        for (JobType running : JobType.values()) {
            // The running job is a static field, so this overwrites state that other tests also
            // read.
            JobRunnerHolder.jobType = running;
            for (int i = 0; i < asked.length; i++) {
                assertEquals(running + " " + asked[i], busy[running.ordinal()][i], JobRunnerHolder.isBusyFor(asked[i]));
            }
        }
    }

    @Test
    public void doNotDisturbHoursWithAndWithoutMidnight() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // {from, to} in minutes relative to now, and whether now is outside that interval
        int[][] cases = {{-1, 1}, {1, 2}, {-2, -1}, {-1, -2}, {2, -1}};
        // Worked cases: {-1, -2} starts a minute before now and ends two minutes before, so the
        // window wraps midnight, covers almost the whole day and contains now. {2, -1} also wraps
        // but starts after now and ends before it, so now falls outside.
        boolean[] outside = {false, true, true, false, true};
        for (int i = 0; i < cases.length; i++) {
            // Adding 1440 before the modulo keeps the result non-negative. At 00:00 an offset of
            // -1 gives (0 - 1 + 1440) % 1440 = 1439, which is 23:59.
            int from = (minute + cases[i][0] + 1440) % 1440;
            int to = (minute + cases[i][1] + 1440) % 1440;
            assertEquals("case " + i, outside[i], PhoneCallBroadcastReceiverImpl.isNotDndTime(from / 60, from % 60, to / 60, to % 60));
        }
    }

    @Test
    public void missedCallCountsAsSeenWhenItsRowChangesOrIsGone() {
        TestPhone.db.execSQL("INSERT INTO calls VALUES (1, 3, 100)");
        android.content.ContentResolver resolver = TestPhone.app.getContentResolver();
        // The stored row holds 100 and id 1. Passing 0 instead of 100 makes the check unavailable.
        // Keeping 100 and "1" counts as unmodified. Changing either the value to 99 or the id to
        // "2" counts as modified, that is, seen.
        assertFalse(new MissedViewedCheck(resolver, 0, "1").isMissedModifiedAvailable());
        assertTrue(new MissedViewedCheck(resolver, 100, "1").isMissedModifiedAvailable());
        assertFalse(new MissedViewedCheck(resolver, 100, "1").isLastMissedCallModified());
        assertTrue(new MissedViewedCheck(resolver, 99, "1").isLastMissedCallModified());
        assertTrue(new MissedViewedCheck(resolver, 100, "2").isLastMissedCallModified());
    }
}
