/*
 * Shows every Pattern value in a list with the current one marked, and saves the user's choice.
 * The arguments give a name and a flag saying whether that name is a general setting or a package
 * with its own setting. The matching pattern is read from the configuration held by MainActivity.
 * When the adapter reports a change, the listener writes the pattern into the matching entry and
 * stores the configuration through the activity.
 */
package com.valrarix.flashoncall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.Pattern;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

public class FragmentPatternSetup extends Fragment {

    /**
     * A general setting name or a package name, depending on isIndividualAppSetting.
     */
    private String settingOrPkgName;
    private boolean isIndividualAppSetting;
    private AdapterPatterns adapter;

    private static final String TAG = "PatternSetup";

    public FragmentPatternSetup() {
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(getContext()).
                setCurrentScreen(getActivity(), getClass().getSimpleName(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pattern_setup, container, false);

        // There is no null check, so the fragment must be created with arguments; the key is
        // shared with FragmentSettings.
        settingOrPkgName = getArguments().getString(FragmentSettings.SETTING_NAME_KEY);
        // A missing flag means the name is treated as a general setting.
        isIndividualAppSetting = getArguments().getBoolean("KEY_IS_INDIVIDUAL_APP_SETTING", false);

        if (getActivity() != null && settingOrPkgName != null) {

            final Configuration config = ((MainActivity) getActivity()).getConfig();
            // The chosen entry is dereferenced directly, so the configuration must already hold a
            // setting under this name for the selected kind.
            setupPatterns(view, (isIndividualAppSetting)?config.getPackageSetting(settingOrPkgName).getPattern():
                    config.getSetting(settingOrPkgName).getPattern(), Pattern.values());
        }
        return view;
    }

    private void setupPatterns(View view, Pattern currentPattern, Pattern[] patterns) {
        RecyclerView rvPatterns = view.findViewById(R.id.recycler_view_patterns);
        // The listener sends every pattern change to one of the two save methods, chosen by the
        // flag read in onCreateView.
        adapter = new AdapterPatterns(getContext(), Arrays.asList(patterns), currentPattern, settingOrPkgName, new PatternChangeListener() {
            @Override
            public void onPatternChange(Pattern pattern) {
                if (isIndividualAppSetting)
                    saveConfigForIndividualAppSetting(pattern);
                else
                    saveConfig(pattern);
            }
        });
        // A throwaway layout manager supplies its default orientation, so the dividers match the
        // vertical list set below.
        rvPatterns.addItemDecoration(new DividerItemDecoration(rvPatterns.getContext(),
                new LinearLayoutManager(getContext()).getOrientation()));
        rvPatterns.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvPatterns.setLayoutManager(layoutManager);
    }

    /**
     * Fetches the configuration from the activity on each change and does nothing if the setting
     * has since disappeared.
     */
    private void saveConfig(Pattern pattern) {
        Configuration config = ((MainActivity) getActivity()).getConfig();
        Setting setting = config.getSetting(settingOrPkgName);

        if (setting == null) return;

        setting.setPattern(pattern);
        config.setSetting(settingOrPkgName, setting);
        ((MainActivity) getActivity()).storeConfig(config);
    }

    /**
     * Same steps as saveConfig, but for a per-package setting keyed by package name.
     */
    private void saveConfigForIndividualAppSetting(Pattern pattern) {
        Configuration config = ((MainActivity) getActivity()).getConfig();
        IndividualAppSetting individualAppSetting = config.getPackageSetting(settingOrPkgName);

        if (individualAppSetting == null) return;

        individualAppSetting.setPattern(pattern);
        config.setPackageSetting(settingOrPkgName, individualAppSetting);
        ((MainActivity) getActivity()).storeConfig(config);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // adapter stays null when setupPatterns never ran, because the activity or name was
        // missing.
        if (adapter != null)
            adapter.destroy();

        super.onDestroy();
    }

    /**
     * Implemented inline in setupPatterns; the adapter calls it with the pattern the user picked.
     */
    public interface PatternChangeListener {
        void onPatternChange(Pattern pattern);
    }
}
