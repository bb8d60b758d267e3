/*
 * Describes when and how the light flashes. It holds an on/off flag, which ringer modes allow
 * flashing, a battery threshold and a day list. It also holds from/to hour and minute values, a
 * do-not-disturb flag, and the pattern with its repeat count and pause. The ringer-mode flags live
 * in a map keyed by the AudioManager ringer-mode constants. The three mode getters and setters
 * read and write that map rather than separate fields.
 */
package com.valrarix.configuration;

import android.media.AudioManager;

import com.valrarix.flashJob.Pattern;

import java.util.HashMap;
import java.util.Map;

public class Setting {
    private boolean isEnabled; //enable/disable flalas on/off
    /**
     * Both constructors put an entry for each of the three ringer modes. The boolean mode getters
     * unbox these entries, so any map passed to setModes needs all three keys.
     */
    private Map<Integer, Boolean> modes; //mode : normal, vibrate ...
    private  int batteryLimit;
    private  String daysOfWeeks;
    private  int hoursFrom;
    private  int hoursTo;
    private  int minutesFrom;
    private int minutesTo;
    private boolean isDnd;


    //constants for flashes
    private Pattern pattern; //pattern which should blink
    private int repeat; //how many times should flala repeat itself
    private int pause; //pause between repeats

    /**
     * The parameters come in the order normal, vibrate, silent. Each is stored under its own
     * ringer-mode key, so the order of the puts below has no effect.
     */
    public Setting(boolean isEnabled, boolean normal, boolean vibrate, boolean silent, int batteryLimit, String daysOfWeeks,
                   int hoursFrom, int hoursTo, int minutesFrom, int minutesTo, boolean isDnd, Pattern pattern, int repeat, int pause) {
        this.isEnabled = isEnabled;
        this.pattern = pattern;
        this.repeat = repeat;
        this.pause = pause;

        Map<Integer, Boolean> modes = new HashMap<>();
        modes.put(AudioManager.RINGER_MODE_NORMAL, normal);
        modes.put(AudioManager.RINGER_MODE_SILENT, silent);
        modes.put(AudioManager.RINGER_MODE_VIBRATE, vibrate);
        this.modes = modes;

        this.batteryLimit = batteryLimit;
        this.daysOfWeeks = daysOfWeeks;
        this.hoursFrom = hoursFrom;
        this.hoursTo = hoursTo;
        this.minutesFrom = minutesFrom;
        this.minutesTo = minutesTo;
        this.isDnd = isDnd;

    }

    /**
     * Defaults are all three ringer modes allowed, battery limit 20 and days "1,2,3,4,5,6,7".
     * hoursFrom is 23 and hoursTo is 9 with both minutes 0, so the from value is later than the to
     * value. DND is off, repeat is 10 and pause is 5000. isEnabled is not assigned here, so it
     * keeps Java's default of false.
     */
    public Setting(Pattern pattern) {
        Map<Integer, Boolean> modes = new HashMap<>();
        modes.put(AudioManager.RINGER_MODE_NORMAL, true);
        modes.put(AudioManager.RINGER_MODE_SILENT, true);
        modes.put(AudioManager.RINGER_MODE_VIBRATE, true);
        this.modes = modes;
        this.batteryLimit = 20;
        this.daysOfWeeks = "1,2,3,4,5,6,7";
        this.hoursFrom = 23;
        this.hoursTo = 9;
        this.minutesFrom = 0;
        this.minutesTo = 0;
        this.isDnd = false;
        this.pattern = pattern;
        this.repeat = 10;
        this.pause = 5000;

    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public Map<Integer, Boolean> getModes() {
        return modes;
    }

    public void setModes(Map<Integer, Boolean> modes) {
        this.modes = modes;
    }

    public boolean getNormalMode(){
        return modes.get(AudioManager.RINGER_MODE_NORMAL);
    }

    public boolean getSilentMode(){
        return modes.get(AudioManager.RINGER_MODE_SILENT);
    }

    public boolean getVibrateMode(){
        return modes.get(AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * Each put overwrites the existing entry for that ringer mode, so the map keeps at most one
     * flag per mode.
     */
    public void setNormalMode(boolean mode){
        modes.put(AudioManager.RINGER_MODE_NORMAL, mode);
    }

    public void setSilentMode(boolean mode){
        modes.put(AudioManager.RINGER_MODE_SILENT, mode);
    }

    public void setVibrateMode(boolean mode){
        modes.put(AudioManager.RINGER_MODE_VIBRATE, mode);
    }

    public int getBatteryLimit() {
        return batteryLimit;
    }

    public void setBatteryLimit(int batteryLimit) {
        this.batteryLimit = batteryLimit;
    }

    /**
     * The day list is stored as one string exactly as given; nothing here parses or checks it.
     */
    public String getDaysOfWeeks() {
        return daysOfWeeks;
    }

    public void setDaysOfWeeks(String daysOfWeeks) {
        this.daysOfWeeks = daysOfWeeks;
    }

    public int getHoursFrom() {
        return hoursFrom;
    }

    public void setHoursFrom(int hoursFrom) {
        this.hoursFrom = hoursFrom;
    }

    public int getHoursTo() {
        return hoursTo;
    }

    public void setHoursTo(int hoursTo) {
        this.hoursTo = hoursTo;
    }

    public int getMinutesFrom() {
        return minutesFrom;
    }

    public void setMinutesFrom(int minutesFrom) {
        this.minutesFrom = minutesFrom;
    }

    public int getMinutesTo() {
        return minutesTo;
    }

    public void setMinutesTo(int minutesTo) {
        this.minutesTo = minutesTo;
    }

    public boolean isDnd() {
        return isDnd;
    }

    public void setDnd(boolean dnd) {
        isDnd = dnd;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getPause() {
        return pause;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }
}
