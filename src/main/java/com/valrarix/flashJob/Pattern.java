/*
 * Lists the selectable flash patterns, each carrying the display name the pattern picker shows as
 * its label.
 */
package com.valrarix.flashJob;

public enum  Pattern{
    PULSE("Pulse"),
    TRINITY("Trinity"),
    LOOP("Loop"),
    SMS("SMS"),
    NOTIFICATION("Notification"),
    FAST_PULSE("Fast Pulse"),
    FAST_NOTIFICATION("Fast Notification");

    public final String visibleName;
    Pattern(String visibleName) {
        this.visibleName = visibleName;
    }
}
