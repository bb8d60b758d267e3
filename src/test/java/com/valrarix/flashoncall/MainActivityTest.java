/*
 * Drives MainActivity through Robolectric to check the main screen. It covers the four event rows,
 * the logo that flips the stored master flag and with it the logo, background and switch state,
 * and the permission requests behind the row switches. It also checks the notification-listener
 * round trip through system settings and the privacy link's browser lookup. Checks read stored
 * state back through TestPhone.stored() and Prefs, not only the views.
 */
package com.valrarix.flashoncall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.flashJob.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.valrarix.flashoncall.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both permissions are granted together. GRANTED has one entry per permission, matching the
     * results array that onRequestPermissionsResult pairs with requestedPermissions index by
     * index.
     */
    private static final String[] PHONE = {"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG"};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        // setup() takes the activity through create, start and resume, so the rows are already
        // laid out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private View row(int index) {
        // Rows are the children of R.id.linearLayout in the order Incoming, SMS, Missed,
        // Notifications, as the first test asserts.
        return ((LinearLayout) controller.get().findViewById(R.id.linearLayout)).getChildAt(index);
    }

    private SwitchButton switchAt(int index) {
        return (SwitchButton) row(index).findViewById(R.id.switch_setting);
    }

    @Test
    public void launcherOpensMainScreenWithFourRowsAndLogo() {
        String[] names = {"Incoming", "SMS", "Missed", "Notifications"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(R.id.tv_setting_name)).getText().toString());
            assertTrue(switchAt(i).isShown());
        }
        assertTrue(controller.get().findViewById(R.id.image_view_main_button).isShown());
        // A Notifications setting is already stored right after launch.
        assertNotNull(TestPhone.stored().getSetting(Configuration.NOTIFICATIONS));
    }

    @Test
    public void logoFlipsTheMasterFlagColoursAndSwitchesAndKeepsItOnRestart() {
        controller.get().findViewById(R.id.image_view_main_button).performClick();
        // The default of true means the assertion only passes if false was actually written.
        assertFalse(Prefs.getFromPrefs(app, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true));
        // Recreating checks that the red logo, the red background and the disabled switches come
        // from the stored flag and not from state kept in the old activity.
        controller.recreate();
        ImageView logo = (ImageView) controller.get().findViewById(R.id.image_view_main_button);
        assertEquals(R.drawable.logo_main_red, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.logoMainBackgroundRed),
                ((ColorDrawable) controller.get().findViewById(R.id.logo_main_background).getBackground()).getColor());
        for (int i = 0; i < 4; i++) assertFalse(switchAt(i).isEnabled());

        logo.performClick();
        // Default false here, so only a stored true passes.
        assertTrue(Prefs.getFromPrefs(app, Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, false));
        assertEquals(R.drawable.logo_main, shadowOf(logo.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 4; i++) assertTrue(switchAt(i).isEnabled());
    }

    @Test
    public void rowSwitchAsksForPermissionsAndStoresTheGrantOrTurnsOffOnDenial() {
        ShadowActivity activity = shadowOf(controller.get());
        switchAt(0).performClick();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(FragmentFlashOnCall.PERMISSION_READ_PHONE_STATE_CALL_LOGS, request.requestCode);
        // The grant is given to the shadow application as well as in the results array passed
        // below.
        shadowOf(app).grantPermissions(PHONE);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        assertTrue(TestPhone.stored().getSetting(Configuration.INCOMING).isEnabled());
        assertTrue(switchAt(0).isChecked());

        switchAt(1).performClick();
        request = activity.getLastRequestedPermission();
        assertEquals(FragmentFlashOnCall.PERMISSION_READ_SMS, request.requestCode);
        // Denying the SMS request leaves the switch unchecked and the stored setting disabled.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(switchAt(1).isChecked());
        assertFalse(TestPhone.stored().getSetting(Configuration.SMS).isEnabled());

        // This test asserts only that each click on the Missed row flips the stored flag.
        switchAt(2).performClick();
        assertTrue(TestPhone.stored().getSetting(Configuration.MISSED).isEnabled());
        switchAt(2).performClick();
        assertFalse(TestPhone.stored().getSetting(Configuration.MISSED).isEnabled());
    }

    @Test
    public void notificationsSwitchOpensListenerSettingsAndStoresTheAccessOnReturn() {
        switchAt(3).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Writes the secure setting so that this app's NotificationListener is the enabled
        // listener. pause().resume() then lets the activity pick it up on return.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        controller.pause().resume();
        assertTrue(TestPhone.stored().getSetting(Configuration.NOTIFICATIONS).isEnabled());
        assertTrue(switchAt(3).isChecked());
        TextView hint = (TextView) row(3).findViewById(R.id.textView2);
        // With no app configured, the row shows the "Add application!" hint and the zero-apps
        // warning. After one package setting is stored and the screen resumes, the hint becomes
        // "Settings".
        assertEquals("Add application!", hint.getText().toString());
        assertTrue(row(3).findViewById(R.id.image_view_zero_apps_warning).isShown());

        Configuration config = controller.get().getConfig();
        config.setPackageSetting("com.example.chat", new IndividualAppSetting(Pattern.SMS));
        controller.get().storeConfig(config);
        controller.pause().resume();
        assertEquals("Settings", hint.getText().toString());
    }

    @Test
    public void privacyLinkOpensTheBrowserOrSaysThereIsNone() {
        controller.get().findViewById(R.id.tv_privacy).performClick();
        // At first no activity resolves the link, so only the toast appears.
        assertEquals("Can't find browser. Open policy from Market", ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // An ACTION_VIEW filter with the default category and the http scheme lets the fake
        // browser resolve the policy link, so the second tap starts it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        controller.get().findViewById(R.id.tv_privacy).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://privacy-policy.example/policy_flash_on_call.html", intent.getDataString());
    }
}
