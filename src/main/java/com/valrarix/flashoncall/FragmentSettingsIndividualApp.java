/*
 * Reads a package name, an optional display name and a new-app flag from the arguments, makes sure
 * MainActivity's Configuration holds an IndividualAppSetting for that package, and binds its
 * repeat, pause and pattern to the screen. A new app is taken out of FragmentAddPackage.appsInfo
 * and seeded from the NOTIFICATIONS setting; a listed app gets a remove button that hands the
 * package back to FragmentNotifications. onPause writes the two number fields into the same
 * IndividualAppSetting object and stores the whole configuration.
 */
package com.valrarix.flashoncall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.valrarix.domain.AppInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

/**
 * Edits the repeat, pause and pattern with which one chosen app's notifications flash. A new app
 * gets its setting at once; a listed one can be removed.
 */
public class FragmentSettingsIndividualApp extends Fragment {

    private String packageName;
    private IndividualAppSetting appSetting;
    private EditText etRepeat, etPause;

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(getContext()).
                setCurrentScreen(getActivity(), getClass().getSimpleName(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_individual_app, container, false);
        final Bundle arguments = getArguments();
        final boolean isNewApp = arguments.getBoolean("KEY_IS_NEW_APP", false);
        packageName = arguments.getString("KEY_PACKAGE_NAME");
        // Without KEY_APP_NAME the package name is shown; for a new app the matching list entry's
        // name replaces it.
        String appName = arguments.getString("KEY_APP_NAME", packageName);

        Configuration config = ((MainActivity) getActivity()).getConfig();
        if (isNewApp) {
            // The chosen app leaves the list of apps that can be added.
            for (Iterator<AppInfo> it = FragmentAddPackage.appsInfo.iterator(); it.hasNext(); ) {
                AppInfo info = it.next();
                // Every entry with this package name is removed, not just the first, and the last
                // match's name is kept.
                if (info.getPackageName().equals(packageName)) {
                    appName = info.getAppName();
                    it.remove();
                }
            }
            // The view is rebuilt with the same arguments after the pattern screen, so isNewApp
            // stays true; this check keeps an existing setting from being replaced by fresh
            // defaults.
            if (config.getPackageSetting(packageName) == null) {
                Setting notifications = config.getSetting(Configuration.NOTIFICATIONS);
                // The new app starts with the NOTIFICATIONS setting's pattern, repeat and pause,
                // and is stored at once so NotificationListener finds it even if the screen is
                // left without edits.
                config.setPackageSetting(packageName, new IndividualAppSetting(notifications.getPattern(), notifications.getRepeat(), notifications.getPause()));
                ((MainActivity) getActivity()).storeConfig(config);
            }
        }
        // appSetting is the object inside config, so the setters in onPause change the
        // configuration that is then stored.
        appSetting = config.getPackageSetting(packageName);
        FragmentSettings.showUpArrow((AppCompatActivity) getActivity(), getString(R.string.notifications));

        ((TextView) view.findViewById(R.id.tv_app_name)).setText(appName);
        etRepeat = FragmentSettings.setNumber(view, R.id.et_repeat, appSetting.getRepeat());
        etPause = FragmentSettings.setNumber(view, R.id.et_pause, appSetting.getPause());
        // true makes the pattern screen treat packageName as an app's package rather than an event
        // setting name.
        FragmentSettings.setupPatternRow(this, view, appSetting, packageName, true);

        View removeButton = view.findViewById(R.id.btn_remove);
        if (isNewApp) {
            removeButton.setVisibility(View.GONE);
        } else {
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The pop runs synchronously, so this fragment's onPause stores its values
                    // before FragmentNotifications removes the app; the adapter position comes
                    // from the arguments, and Bundle.getInt gives 0 if it is missing.
                    fragmentManager.popBackStackImmediate();
                    FragmentNotifications notifications = (FragmentNotifications) fragmentManager.findFragmentByTag("fragment_notifications_settings");
                    if (notifications != null) {
                        notifications.removeApp(packageName, arguments.getInt("KEY_ADAPTER_POSITION"));
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        appSetting.setRepeat(FragmentSettings.readNumber(etRepeat, appSetting.getRepeat()));
        appSetting.setPause(FragmentSettings.readNumber(etPause, appSetting.getPause()));
        MainActivity activity = (MainActivity) getActivity();
        activity.storeConfig(activity.getConfig());
    }
}
