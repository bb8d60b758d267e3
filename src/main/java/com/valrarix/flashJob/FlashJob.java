package com.valrarix.flashJob;

import java.io.Serializable;

/**
 * Container of information about how light track should blinks
 */
public class FlashJob implements Serializable{
    private String name; //pattern identifier

    private ActionSet actionSet; //consist of instructions, action off/on with time
    private int pause; //pause between repeats in ms

    private int repeatCount; //how many times should this pattern repeat

    public FlashJob(String name, ActionSet actionSet, int pause, int repeatCount) {
        this.name = name;
        this.actionSet = actionSet;
        this.pause = pause;
        this.repeatCount = repeatCount;
    }

    /**
     * Set pause after flash pattern is completed
     * @param pause time in ms
     */
    public void setPause(int pause){
        this.pause = pause;
    }

    /**
     * Set how many times to repeat the flash pattern
     * @param repeatCount number of times
     */
    public void setRepeatCount(int repeatCount){
        this.repeatCount = repeatCount;
    }

    /**
     * Get list of actions with time
     * @return list of LED's turn on and off with time of each action
     */
    public ActionSet getActionSet() {
        return actionSet;
    }

    /**
     * Get pause between repeats for light pattern
     * @return time in ms
     */
    public int getPause() {
        return pause;
    }

    /**
     * Get how many times light pattern repeats
     * @return repeat counter
     */
    public int getRepeatCount() {
        return repeatCount;
    }


    /**
     * Use this pattern partly reduce it repeat count
     */
    public void pickJob(){
        repeatCount--;
    }

    /**
     * Check if job is done to preserve flash infinity loop
     * @return true if completed, false otherwise
     */
    public boolean isDone(){
        // A count of 0 or less is done, so a job started at 0 or below ends at once.
        return repeatCount <= 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
