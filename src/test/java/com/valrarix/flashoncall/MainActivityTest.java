package com.valrarix.flashoncall;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainScreenWithFourRowsAndLogo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        String[] names = {"Incoming", "SMS", "Missed", "Notifications"};
        for (int i = 0; i < names.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_setting_name)).getText().toString());
            assertTrue(row.findViewById(R.id.switch_setting).isShown());
        }
        assertNotNull(activity.findViewById(R.id.image_view_main_button));
        assertTrue(activity.findViewById(R.id.image_view_main_button).isShown());
    }
}
