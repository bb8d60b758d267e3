/*
 * Plays the default SMS flash job on a FlashJobRunner thread against the fake torch in TestPhone,
 * then checks the recorded torch switches and the id handed to the finish callback.
 */
package com.valrarix.flashoncall;

import com.valrarix.flashJob.FlashJob;
import com.valrarix.flashJob.PredefinedJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlashJobRunnerTest {
    /**
     * Ids from onFinished in call order; shared by both plays in the test, so the second assertion
     * expects both ids.
     */
    private final List<Long> finished = new ArrayList<>();
    private final FlashJobRunner.IRunnerListener listener = new FlashJobRunner.IRunnerListener() {
        @Override
        public boolean isDestroyed() {
            return false;
        }

        @Override
        public void onFinished(long id) {
            finished.add(id);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    /**
     * A pause of 0 keeps the run short. join waits at most 3000 ms for the runner thread before
     * finish() is called.
     */
    private void play(int repeat, long id) throws InterruptedException {
        FlashJob job = PredefinedJobs.getSmsDefault();
        job.setRepeatCount(repeat);
        job.setPause(0);
        FlashJobRunner runner = new FlashJobRunner(job, new LEDController(TestPhone.app, null, null), listener, id);
        runner.start();
        runner.join(3000);
        runner.finish();
    }

    @Test
    public void negativeRepeatEndsWithoutLightAndRepeatTwoPlaysItsActionsTwice() throws Exception {
        play(-1, 1);
        assertEquals(Collections.emptyList(), TestPhone.torch);
        assertEquals(Arrays.asList(1L), finished);

        play(2, 2);
        // The torch list was still empty after the first play, so everything here comes from
        // repeat 2: one on/off pair per repeat.
        assertEquals(Arrays.asList(true, false, true, false), TestPhone.torch);
        assertEquals(Arrays.asList(1L, 2L), finished);
    }
}
