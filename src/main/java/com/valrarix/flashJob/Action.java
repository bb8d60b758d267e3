/*
 * One step of a flash pattern: whether the light is on, and its time value.
 */
package com.valrarix.flashJob;

import java.io.Serializable;

public class Action implements Serializable{
    public boolean isOn;
    public int time;

    public Action(boolean isOn, int time) {
        this.isOn = isOn;
        this.time = time;
    }
}
