/*
 * Loads one named Setting from MainActivity's shared Configuration into check boxes and number
 * fields when the view is built, and writes the fields back into that same Setting object before
 * storing the whole configuration in onPause. The static helpers are shared with
 * FragmentSettingsIndividualApp: showUpArrow sets the action bar, setNumber and readNumber move
 * integers between fields and settings, and setupPatternRow opens the pattern screen on the back
 * stack. Because that screen replaces this one, onPause saves the edits before it opens, and
 * coming back rebuilds the view from the updated Setting.
 */
package com.valrarix.flashoncall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valrarix.configuration.Setting;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Edits one event's Setting: ringer modes, battery limit, do-not-disturb hours, repeat, pause and,
 * through FragmentPatternSetup, the pattern. The values are stored when the screen is left.
 */
public class FragmentSettings extends Fragment {

    /**
     * Argument key for the setting name; setupPatternRow reuses it for FragmentPatternSetup, where
     * it may carry a package name instead.
     */
    public static final String SETTING_NAME_KEY = "SETTING_NAME_KEY";

    private Setting setting;
    private CheckBox cbNormal, cbVibrate, cbSilent, cbDnd;
    private EditText etBatteryLimit, etHoursFrom, etMinutesFrom, etHoursTo, etMinutesTo, etRepeat, etPause;

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(getContext()).
                setCurrentScreen(getActivity(), getClass().getSimpleName(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        String settingName = getArguments().getString(SETTING_NAME_KEY);
        // The Setting is the live object inside MainActivity's cached Configuration, so the
        // setters in onPause change what storeConfig later writes; the arguments must contain
        // SETTING_NAME_KEY.
        setting = ((MainActivity) getActivity()).getConfig().getSetting(settingName);
        showUpArrow((AppCompatActivity) getActivity(), getString(R.string.settings));

        cbNormal = setChecked(view, R.id.cb_normal, setting.getNormalMode());
        cbVibrate = setChecked(view, R.id.cb_vibrate, setting.getVibrateMode());
        cbSilent = setChecked(view, R.id.cb_silent, setting.getSilentMode());
        cbDnd = setChecked(view, R.id.cb_dnd, setting.isDnd());
        etBatteryLimit = setNumber(view, R.id.et_battery_limit, setting.getBatteryLimit());
        etHoursFrom = setNumber(view, R.id.et_hours_from, setting.getHoursFrom());
        etMinutesFrom = setNumber(view, R.id.et_minutes_from, setting.getMinutesFrom());
        etHoursTo = setNumber(view, R.id.et_hours_to, setting.getHoursTo());
        etMinutesTo = setNumber(view, R.id.et_minutes_to, setting.getMinutesTo());
        etRepeat = setNumber(view, R.id.et_repeat, setting.getRepeat());
        etPause = setNumber(view, R.id.et_pause, setting.getPause());
        // false marks settingName as an event setting name rather than a package name.
        setupPatternRow(this, view, setting, settingName, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        setting.setNormalMode(cbNormal.isChecked());
        setting.setVibrateMode(cbVibrate.isChecked());
        setting.setSilentMode(cbSilent.isChecked());
        setting.setDnd(cbDnd.isChecked());
        // Each field falls back to the value already held, so a cleared field leaves that value
        // unchanged.
        setting.setBatteryLimit(readNumber(etBatteryLimit, setting.getBatteryLimit()));
        setting.setHoursFrom(readNumber(etHoursFrom, setting.getHoursFrom()));
        setting.setMinutesFrom(readNumber(etMinutesFrom, setting.getMinutesFrom()));
        setting.setHoursTo(readNumber(etHoursTo, setting.getHoursTo()));
        setting.setMinutesTo(readNumber(etMinutesTo, setting.getMinutesTo()));
        setting.setRepeat(readNumber(etRepeat, setting.getRepeat()));
        setting.setPause(readNumber(etPause, setting.getPause()));
        MainActivity activity = (MainActivity) getActivity();
        activity.storeConfig(activity.getConfig());
    }

    /**
     * Also used by FragmentSettingsIndividualApp; MainActivity turns the arrow off again and
     * restores the title once the back stack is empty.
     */
    static void showUpArrow(AppCompatActivity activity, String title) {
        activity.getSupportActionBar().setTitle(title.toUpperCase());
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private static CheckBox setChecked(View view, int id, boolean checked) {
        CheckBox checkBox = view.findViewById(id);
        checkBox.setChecked(checked);
        return checkBox;
    }

    /**
     * Shows value as decimal text and returns the field so the caller can read it back in onPause.
     */
    static EditText setNumber(View view, int id, int value) {
        EditText editText = view.findViewById(id);
        editText.setText(String.valueOf(value));
        return editText;
    }

    /**
     * An empty or non-numeric field keeps the stored value.
     */
    static int readNumber(EditText editText, int stored) {
        try {
            // Spaces around the digits are trimmed, so " 15 " gives 15 and "-3" gives -3; "",
            // "abc" or "3000000000", which overflows int, throw NumberFormatException and return
            // stored.
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return stored;
        }
    }

    /**
     * Shows the pattern's name; a tap opens FragmentPatternSetup for the setting or the app.
     */
    static void setupPatternRow(final Fragment fragment, View view, Setting setting, final String name, final boolean isIndividualApp) {
        ((TextView) view.findViewById(R.id.tv_pattern_name)).setText(setting.getPattern().visibleName);
        // The listener captures name and isIndividualApp, so each tap builds a new
        // FragmentPatternSetup with the arguments of this row.
        view.findViewById(R.id.ll_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentPatternSetup patternSetup = new FragmentPatternSetup();
                Bundle bundle = new Bundle();
                bundle.putString(SETTING_NAME_KEY, name);
                bundle.putBoolean("KEY_IS_INDIVIDUAL_APP_SETTING", isIndividualApp);
                patternSetup.setArguments(bundle);
                // Added to the back stack so back or the up arrow returns here, where onCreateView
                // runs again and shows the pattern picked meanwhile.
                fragment.getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack("fragment_pattern_setup")
                        .replace(R.id.content, patternSetup, "fragment_pattern_setup")
                        .commit();
            }
        });
    }
}
