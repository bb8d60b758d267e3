/*
 * Adds FragmentFlashOnCall once under a fixed tag and routes resume and permission results to it,
 * while the up arrow pops the back stack and the back-stack listener restores the main title.
 * getConfig loads the Configuration from Prefs on first use, or builds and stores a default one,
 * and caches it; fragments change that cached object and call storeConfig, which writes the whole
 * object back as JSON. The receivers and the notification listener read that JSON, so a change
 * reaches them only after storeConfig.
 */
package com.valrarix.flashoncall;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.Pattern;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the app's screens and owns the one Configuration they all edit, kept as JSON in Prefs so
 * that the receivers read the same settings.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG_MAIN_FRAGMENT = "fragment_flash_on_call";

    private final Gson gson = new Gson();
    private Configuration config;
    /**
     * Set by waitForNotificationListenerResult and cleared on the next onResume, so only one
     * return reports the result.
     */
    private boolean isWaitingForNotificationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On re-creation the fragment manager restores the fragment itself; adding it again would
        // put two on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new FragmentFlashOnCall(), TAG_MAIN_FRAGMENT)
                    .commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // An empty back stack means the main fragment is showing again, so the title and
                // arrow that showUpArrow changed are reset.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(R.string.app_name);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentFlashOnCall fragment = getMainFragment();
        if (fragment == null) return;
        // After the notification access screen the fragment gets resultFromNotificationsSetting;
        // any other return only gets fixButtonStateAfterReturn.
        if (isWaitingForNotificationListener) {
            isWaitingForNotificationListener = false;
            fragment.resultFromNotificationsSetting();
        } else {
            fragment.fixButtonStateAfterReturn();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The arrow behaves like back within the app's screens; popBackStack runs the pop
            // asynchronously.
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentFlashOnCall fragment = getMainFragment();
        if (fragment != null) fragment.permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * The next return to the app reports whether the user gave the notification listener access.
     */
    public void waitForNotificationListenerResult() {
        isWaitingForNotificationListener = true;
    }

    private FragmentFlashOnCall getMainFragment() {
        return (FragmentFlashOnCall) getSupportFragmentManager().findFragmentByTag(TAG_MAIN_FRAGMENT);
    }

    /**
     * The stored configuration, or on the first start a default one, which is stored at once.
     */
    public Configuration getConfig() {
        if (config == null) {
            // "NULL" is the fallback when the key is absent, marking a first start.
            String strConfig = Prefs.getFromPrefs(this, Prefs.MAIN_CONFIG_KEY, "NULL");
            if (strConfig.equals("NULL")) {
                Map<String, Setting> settings = new HashMap<>();
                settings.put(Configuration.INCOMING, new Setting(Pattern.PULSE));
                settings.put(Configuration.SMS, new Setting(Pattern.SMS));
                settings.put(Configuration.MISSED, new Setting(Pattern.TRINITY));
                settings.put(Configuration.NOTIFICATIONS, new Setting(Pattern.NOTIFICATION));
                // storeConfig also sets the config field, so this call returns the default just
                // stored.
                storeConfig(new Configuration(settings, new HashMap<String, IndividualAppSetting>()));
            } else {
                config = gson.fromJson(strConfig, Configuration.class);
            }
        }
        return config;
    }

    public void storeConfig(Configuration configuration) {
        // Replacing the cached object matters when a different Configuration is passed; the JSON
        // holds the whole configuration on every call.
        config = configuration;
        Prefs.saveToPrefs(this, Prefs.MAIN_CONFIG_KEY, gson.toJson(configuration));
    }
}
