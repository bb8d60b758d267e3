/*
 * Lists the apps that have their own notification settings in the app's configuration and lets the
 * user add or remove them. The configuration name arrives as a fragment argument in onCreate, and
 * onCreateView uses it only as a switch to build the screen. The configuration comes from the
 * hosting MainActivity, and each package name in it is turned into a row with its label and icon.
 * removeApp is called from outside with a row's package name and position: it drops the row,
 * removes the package from the configuration and stores the result through the activity.
 */
package com.valrarix.flashoncall;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.valrarix.domain.AppInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentNotifications extends Fragment {

    private static final String TAG = "FragmentSettingsTAG";
    /**
     * Argument key read in onCreate; without it, onCreateView returns the bare layout with no
     * list, listeners or tip.
     */
    public static final String KEY_CONFIG_NAME = "CONFIG_NAME_KEY";
    private String configName;
    private Setting setting;
    private Configuration config;
    private List<AppInfo> packages;
    private AdapterNotification adapter;
    /**
     * Keyed by package name; its key set decides which rows are built.
     */
    private Map<String, IndividualAppSetting> packageSettings;

    public FragmentNotifications() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics.getInstance(getContext()).
                setCurrentScreen(getActivity(), getClass().getSimpleName(), null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // configName stays null when no arguments were given.
        if (getArguments() != null)
            configName = getArguments().getString(KEY_CONFIG_NAME);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        // Every later step sits behind both checks, so a null activity or configuration name
        // leaves an empty screen rather than failing.
        if (getActivity() != null && configName != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.notifications).toUpperCase());
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

            // The cast requires the host activity to be a MainActivity.
            config = ((MainActivity) getActivity()).getConfig();
            setting = config.getSetting(configName);
            packageSettings = config.getPackageIndividualSettings();

            view.findViewById(R.id.add_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentAddPackage fap = new FragmentAddPackage();
                    // Added to the back stack, so Back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack("fragment_add_package")
                            .replace(R.id.content, fap, "fragment_add_package").commit();
                }
            });

            final PackageManager pm = getActivity().getApplicationContext().getPackageManager();
            ApplicationInfo ai;
            packages = new ArrayList<>();
            // Row order follows the map's key iteration order.
            for (String packageName : packageSettings.keySet()) {
                try {
                    ai = pm.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);

                    packages.add(new AppInfo(packageName, pm.getApplicationLabel(ai).toString(), pm.getApplicationIcon(packageName)));
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            initRecyclerView(view, packages);

//Show warning that notification disabled when screen on before user see the screen
            final boolean isTipScreenOnShown = Prefs.getFromPrefs(getContext(), Prefs.NOTIFICATION_NOTE_DISABLED_WHEN_SCREEN_ON_SHOWN, false);
            // The stored flag defaults to false, so the tip appears on every visit until its OK
            // button is tapped once.
            if (!isTipScreenOnShown) {
                final LinearLayout holderForTip = view.findViewById(R.id.tip_holder);
                // Inflated without a parent because it is attached to the holder just below.
                View warningScreenOn = inflater.inflate(R.layout.info_for_user_notification_screen_on, null);
                warningScreenOn.findViewById(R.id.text_view_tip_screen_on_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the holder hides the tip at once, and the saved flag stops it
                        // being built again.
                        holderForTip.removeAllViews();
                        Prefs.saveToPrefs(getContext(), Prefs.NOTIFICATION_NOTE_DISABLED_WHEN_SCREEN_ON_SHOWN, true);
                    }
                });
                holderForTip.addView(warningScreenOn);
            }

        }
        return view;
    }

    /**
     * The adapter receives the same list reference that removeApp later shrinks before it notifies
     * the adapter.
     */
    private void initRecyclerView(View view, List<AppInfo> packages) {
        RecyclerView rvApps = view.findViewById(R.id.rv_apps);
        adapter = new AdapterNotification(getContext(), packages);
        rvApps.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvApps.setLayoutManager(layoutManager);
    }

    /**
     * The guard needs position to be below the list size and the row there to hold packageName.
     * For example, with 3 rows, position 2 passes and position 3 fails, and a stale position whose
     * row now holds another package is ignored.
     */
    public void removeApp(String packageName, final int position) {
        if (packages != null && packages.size() != 0 && position + 1 <= packages.size() && packageName.equals(packages.get(position).getPackageName())) {
            // Stops here when the configuration no longer has this package, so a repeated tap does
            // not add the app back twice, remove the row twice or store the configuration again.
            if (config.getPackageSetting(packageName) == null) return;
            // The removed app is offered again in the add-app list only when that static list is
            // already filled.
            if (FragmentAddPackage.appsInfo != null && FragmentAddPackage.appsInfo.size() != 0)
                FragmentAddPackage.appsInfo.add(new AppInfo(packageName, packages.get(position).getAppName(), packages.get(position).getIcon()));
            // The row is removed 10 ms later on this thread's handler, while the configuration
            // below is changed and stored immediately. Because of that, the check above sees the
            // package as gone on a repeated tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    packages.remove(position);
                    adapter.notifyItemRemoved(position);
                }
            }, 10);
            config.removePackageName(packageName);

            // With no activity, the configuration is changed in memory but not stored.
            if (getActivity() != null)
                ((MainActivity) getActivity()).storeConfig(config);
        }
    }
}
