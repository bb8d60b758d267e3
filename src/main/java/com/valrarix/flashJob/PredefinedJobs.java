/*
 * Builds the fixed FlashJob for each Pattern, creating a fresh job on every call. Callers can
 * therefore change its pause or repeat count, or count it down with pickJob, without affecting
 * later jobs. getJobFor picks the builder and falls back to the notification default when the
 * pattern is null.
 */
package com.valrarix.flashJob;

import java.util.ArrayList;
import java.util.List;

public class PredefinedJobs {


    public static FlashJob getPulse(){
        Action on = new Action(true, 150);
        Action off = new Action(false, 150);
        // The list repeats the same two Action objects, so one on/off pair plays twice:
        // 150+150+150+150 = 600 time units per pass, then a 3000 ms pause, with a repeat count of
        // 10.
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);

        return new FlashJob("Pulse", new ActionSet(list),3000,10);
    }


    public static FlashJob getFastPulse(){
        Action on = new Action(true, 35);
        Action off = new Action(false, 150);
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);

        return new FlashJob("Fast Pulse", new ActionSet(list),3000,10);
    }

    public static FlashJob getFastNotification(){
        Action on = new Action(true, 35);
        Action off = new Action(false, 150);
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);

        return new FlashJob("Fast Notification", new ActionSet(list),3000,10);
    }

    public static FlashJob getTrinity(){
        Action on = new Action(true, 150);
        Action off = new Action(false, 200);
        // Three on/off pairs give 3 × (150 + 200) = 1050 per pass, with a 5000 ms pause and 20
        // repeats.
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);

        return new FlashJob("Trinity", new ActionSet(list),5000,20);
    }

    public static FlashJob getLoop(){
        Action on = new Action(true, 250);
        Action off = new Action(false, 200);
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);
        list.add(on);
        list.add(off);

        // Five pairs make 5 × (250 + 200) = 2250 per pass, and the 250 ms pause is shorter than
        // one pass.
        return new FlashJob("Loop", new ActionSet(list),250,30);
    }

    public static FlashJob getSmsDefault(){
        Action on = new Action(true, 200);
        Action off = new Action(false, 30);
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);

        // The job names "SMS Default" and "Notification Default" differ from the Pattern display
        // names "SMS" and "Notification".
        return new FlashJob("SMS Default", new ActionSet(list),1000, 5);
    }

    public static FlashJob getNotificationDefault(){
        Action on = new Action(true, 200);
        Action off = new Action(false, 30);
        List<Action> list = new ArrayList<>();
        list.add(on);
        list.add(off);

        return new FlashJob("Notification Default", new ActionSet(list),5000,50);
    }

    public static FlashJob getJobFor(Pattern flashPattern){
        if(flashPattern == null) { //default notification behavior
            return getNotificationDefault();
        }

        switch (flashPattern){
            case LOOP : return getLoop();
            case PULSE : return getPulse();
            case TRINITY : return getTrinity();
            case FAST_PULSE: return getFastPulse();
            case FAST_NOTIFICATION: return getFastNotification();
            case SMS: return getSmsDefault();
            case NOTIFICATION: return getNotificationDefault();
        }
        // Reached only when the switch has no case for the pattern. Any constant added to Pattern
        // without a case here gets the notification default.
        return getNotificationDefault();
    }

}
