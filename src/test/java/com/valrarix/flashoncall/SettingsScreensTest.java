/*
 * Walks MainActivity's settings screens with clicks, typed text and the up button. It checks what
 * ends up in stored configuration: event settings, pattern choice, torch preview with and without
 * a camera, and the add, edit and remove flow for per-app notification settings. settle() drains
 * the main looper after each action so fragment changes and posted work finish before assertions
 * run. Helpers find rows by adapter position and can tap a row while its list is being laid out
 * again, in which case the tap is expected to change nothing.
 */
package com.valrarix.flashoncall;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.valrarix.flashoncall.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        // appsInfo and task are static in FragmentAddPackage and outlive a test, so they are
        // cleared to make each test load the installed apps anew.
        FragmentAddPackage.appsInfo.clear();
        FragmentAddPackage.task = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void settle() {
        // Five 50 ms steps of the main looper let posted work and short delays run before the next
        // check.
        for (int i = 0; i < 5; i++) shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void tap(View view) {
        view.performClick();
        settle();
    }

    private void tapRow(int index) {
        tap(((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(index).findViewById(R.id.ll_row_settings));
    }

    private void up() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a row of a list that is being laid out again, so the row has no adapter position. */
    private void tapWhileRelaidOut(int listId, View row) {
        ((RecyclerView) activity.findViewById(listId)).getAdapter().notifyDataSetChanged();
        // notifyDataSetChanged leaves the holders without an adapter position until the next
        // layout, and this tap runs before it. The tests expect such a tap to store and open
        // nothing.
        tap(row);
    }

    private View rowOf(int listId, int position) {
        // Only positions currently bound in the list have a holder; others would give null here.
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> appNames() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_apps);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rowOf(R.id.rv_apps, i).findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }

    /**
     * Installs a fake package with the given label and flags, and sets an icon so the app list can
     * show it.
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
    }

    @Test
    public void eventSettingsAreStoredOnLeavingAndABadNumberKeepsTheStoredValue() {
        tapRow(0);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("SETTINGS", actionBar.getTitle());
        ((CheckBox) activity.findViewById(R.id.cb_vibrate)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cb_dnd)).setChecked(true);
        type(R.id.et_battery_limit, "35");
        type(R.id.et_hours_from, "22");
        type(R.id.et_minutes_to, "30");
        // "abc" and an empty pause are not numbers, so repeat and pause keep the stored 10 and
        // 5000 asserted below.
        type(R.id.et_repeat, "abc");
        type(R.id.et_pause, "");
        // Values are stored on leaving through up. Afterwards the title is back to the app name
        // and the up affordance is cleared.
        up();

        Setting incoming = TestPhone.stored().getSetting(Configuration.INCOMING);
        assertFalse(incoming.getVibrateMode());
        // Normal mode was not touched and stays true.
        assertTrue(incoming.getNormalMode());
        assertTrue(incoming.isDnd());
        assertEquals(35, incoming.getBatteryLimit());
        assertEquals(22, incoming.getHoursFrom());
        assertEquals(30, incoming.getMinutesTo());
        assertEquals(10, incoming.getRepeat());
        assertEquals(5000, incoming.getPause());
        assertEquals("Flash On Call", actionBar.getTitle());
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void chosenPatternIsStoredAndCheckedAlone() {
        tapRow(1);
        tap(activity.findViewById(R.id.ll_pattern));
        // Pattern rows sit at their Pattern ordinal. The SMS event opens with Pattern.SMS checked.
        assertTrue(((RadioButton) rowOf(R.id.recycler_view_patterns, Pattern.SMS.ordinal()).findViewById(R.id.radio_button_pattern)).isChecked());

        // A tap during relayout leaves the stored pattern at SMS; the normal tap that follows
        // stores LOOP.
        tapWhileRelaidOut(R.id.recycler_view_patterns, rowOf(R.id.recycler_view_patterns, Pattern.LOOP.ordinal()).findViewById(R.id.radio_button_pattern));
        assertEquals(Pattern.SMS, TestPhone.stored().getSetting(Configuration.SMS).getPattern());
        tap(rowOf(R.id.recycler_view_patterns, Pattern.LOOP.ordinal()).findViewById(R.id.radio_button_pattern));
        assertEquals(Pattern.LOOP, TestPhone.stored().getSetting(Configuration.SMS).getPattern());
        // After the choice only the LOOP radio is checked.
        for (Pattern pattern : Pattern.values()) {
            RadioButton radio = (RadioButton) rowOf(R.id.recycler_view_patterns, pattern.ordinal()).findViewById(R.id.radio_button_pattern);
            assertEquals(pattern == Pattern.LOOP, radio.isChecked());
        }
        up();
        assertEquals("Loop", ((TextView) activity.findViewById(R.id.tv_pattern_name)).getText().toString());
    }

    @Test
    public void playPreviewsThePatternOnTheTorchAndFailsQuietlyWithoutACamera() throws Exception {
        // With camera "0" removed the preview lights nothing and raises no error.
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        tapRow(2);
        tap(activity.findViewById(R.id.ll_pattern));
        tap(rowOf(R.id.recycler_view_patterns, 0).findViewById(R.id.image_play));
        Thread.sleep(300);
        assertTrue(TestPhone.torch.isEmpty());

        // Adds the camera back; the same preview then shows two on/off pairs on the torch.
        TestPhone.camera();
        tap(rowOf(R.id.recycler_view_patterns, 0).findViewById(R.id.image_play));
        TestPhone.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestPhone.torch.equals(Arrays.asList(true, false, true, false));
            }
        });
    }

    @Test
    public void appsAreAddedFromTheSearchableInstalledListEditedAndRemoved() throws Exception {
        install("com.example.chat", "Chat", 0);
        install("com.example.mail", "Mail", 0);
        // Maps has both FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP and is listed. System has only
        // FLAG_SYSTEM and is left out.
        install("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        tapRow(3);
        assertEquals("NOTIFICATIONS", activity.getSupportActionBar().getTitle());
        tap(activity.findViewById(R.id.text_view_tip_screen_on_ok));
        // Tapping OK on the screen-on tip removes every view from tip_holder.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.tip_holder)).getChildCount());

        tap(activity.findViewById(R.id.add_app));
        final View search = activity.findViewById(R.id.search_view);
        // The app list loads in the background; the search view only becomes visible once it is
        // ready.
        TestPhone.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getVisibility() == View.VISIBLE;
            }
        });
        settle();
        List<String> names = appNames();
        assertTrue(names.containsAll(Arrays.asList("Chat", "Mail", "Maps")));
        assertFalse(names.contains("System"));
        // These labels come out in alphabetical order.
        assertTrue(names.indexOf("Chat") < names.indexOf("Mail") && names.indexOf("Mail") < names.indexOf("Maps"));
        ((SearchView) search).setQuery("MA", false);
        settle();
        assertEquals(Arrays.asList("Mail", "Maps"), appNames());

        ((SearchView) search).setQuery("", false);
        settle();
        // names was taken from the unfiltered list, so after the query is cleared its indexOf
        // still gives Chat's position.
        tapWhileRelaidOut(R.id.rv_apps, rowOf(R.id.rv_apps, names.indexOf("Chat")));
        assertTrue(TestPhone.stored().getPackageIndividualSettings().isEmpty());
        tap(rowOf(R.id.rv_apps, names.indexOf("Chat")));
        // Adding Chat stores a package setting with Pattern.NOTIFICATION and drops Chat from the
        // static add list.
        assertEquals(Pattern.NOTIFICATION, TestPhone.stored().getPackageSetting("com.example.chat").getPattern());
        assertFalse(appNamesOfAddList().contains("Chat"));
        // Two steps back lead to the list of chosen apps, which now holds only Chat.
        up();
        up();
        assertEquals(Arrays.asList("Chat"), appNames());

        tapWhileRelaidOut(R.id.rv_apps, rowOf(R.id.rv_apps, 0));
        // The relaid-out tap opens no app screen, so there is no remove button yet.
        assertNull(activity.findViewById(R.id.btn_remove));
        tap(rowOf(R.id.rv_apps, 0));
        type(R.id.et_repeat, "3");
        tap(activity.findViewById(R.id.ll_pattern));
        tap(rowOf(R.id.recycler_view_patterns, Pattern.TRINITY.ordinal()).findViewById(R.id.radio_button_pattern));
        up();
        // The repeat count and pattern typed on the app screen are stored on leaving it.
        assertEquals(3, TestPhone.stored().getPackageSetting("com.example.chat").getRepeat());
        assertEquals(Pattern.TRINITY, TestPhone.stored().getPackageSetting("com.example.chat").getPattern());

        // Remove deletes Chat's package setting and leaves the chosen list empty.
        tap(activity.findViewById(R.id.btn_remove));
        assertNull(TestPhone.stored().getPackageSetting("com.example.chat"));
        assertEquals(new ArrayList<String>(), appNames());
    }

    /**
     * Reads names straight from the static appsInfo list behind the add screen, not from its
     * views.
     */
    private static List<String> appNamesOfAddList() {
        List<String> names = new ArrayList<>();
        for (com.valrarix.domain.AppInfo info : FragmentAddPackage.appsInfo) names.add(info.getAppName());
        return names;
    }
}
