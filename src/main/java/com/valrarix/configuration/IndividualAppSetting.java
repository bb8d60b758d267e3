/*
 * Per-app setting built from a pattern with Setting's defaults, optionally overriding the repeat
 * count and pause.
 */
package com.valrarix.configuration;

import com.valrarix.flashJob.Pattern;

public class IndividualAppSetting extends Setting {

    public IndividualAppSetting(Pattern pattern) {
        super(pattern);
    }

    public IndividualAppSetting(Pattern pattern, int repeat, int pause){
        super(pattern);
        setRepeat(repeat);
        setPause(pause);
    }
}
