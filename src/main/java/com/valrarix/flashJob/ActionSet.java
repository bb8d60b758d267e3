/*
 * Wraps the ordered list of steps a pattern plays, keeping the given list.
 */
package com.valrarix.flashJob;

import java.io.Serializable;
import java.util.List;

public class ActionSet implements Serializable {
    public List<Action> actions;

    public ActionSet(List<Action> actions){
        this.actions = actions;
    }
}
