/*
 * Builds the main screen: a master logo button that turns flashing on or off, plus four setting
 * rows (incoming calls, SMS, missed calls, notifications), each with a switch and a tappable row.
 * onCreateView inflates the rows and keeps their views in fields. onResume then binds each row to
 * its Setting from MainActivity's Configuration, showing a switch as on only when the stored flag
 * is set and the needed permission or notification-listener access is present. Switch clicks
 * either save the change through storeSetting or start a permission request. The host activity
 * must pass the outcomes back through permissionResult, resultFromNotificationsSetting and
 * fixButtonStateAfterReturn.
 */
package com.valrarix.flashoncall;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Map;

/**
 * Every call to getActivity() here is cast to MainActivity, so this fragment only works when
 * hosted by that activity.
 */
public class FragmentFlashOnCall extends Fragment {

    private static final String TAG = "MainFragmentTAG";

    /**
     * Request codes given to requestPermissions and matched in permissionResult. Incoming and
     * missed ask for the same permission pair, so only these distinct codes tell which row started
     * the request.
     */
    public static final int PERMISSION_READ_PHONE_STATE_CALL_LOGS = 11122; //constant permission code

    public static final int PERMISSION_READ_SMS = 11123; //constant permission code

    public static final int PERMISSION_MISSED_CALL_LOGS = 11124; //constant permission code

    /**
     * Set in onCreateView and read later by onResume, the click listeners and the result
     * callbacks, so those need the view to exist first.
     */
    private SwitchButton incomingSwitch;
    private SwitchButton smsSwitch;
    private SwitchButton missedSwitch;
    private SwitchButton notificationsSwitch;

    /**
     * These two views come only from the notifications row and show either the plain settings hint
     * or a red warning.
     */
    private TextView notificationHintText;
    private ImageView zeroAppWarning;

    private LinearLayout llIncoming, llSms, llMissed, llNotifications;

    /**
     * Master on/off state, kept in step with the MAIN_BUTTON_IS_FLASH_ENABLED preference by
     * setupLogoMainButton.
     */
    boolean isEnabled;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.fragment_flash_on_call, container, false);

        final LinearLayout parentLayout = mainView.findViewById(R.id.linearLayout);
        View privacyTV = mainView.findViewById(R.id.tv_privacy);
        privacyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("http://privacy-policy.example/policy_flash_on_call.html");
            }
        });

        //Инфлейтим ряды таких установок
        View incomingRow = inflater.inflate(R.layout.row_main_setup, null);
        // Each row is its own copy of the same layout, so findViewById on a row returns that row's
        // own label, icon, switch and layout, even though the ids repeat.
        View smsRow = inflater.inflate(R.layout.row_main_setup, null);
        View missedRow = inflater.inflate(R.layout.row_main_setup, null);
        View notificationsRow = inflater.inflate(R.layout.row_main_setup, null);

        //Задаем имена этим рядам
        TextView tvIncoming = incomingRow.findViewById(R.id.tv_setting_name);
        tvIncoming.setText(getString(R.string.incoming));
        TextView tvSms = smsRow.findViewById(R.id.tv_setting_name);
        // This label is a fixed literal, unlike the other three, which come from string resources.
        tvSms.setText("SMS");
        TextView tvMissed = missedRow.findViewById(R.id.tv_setting_name);
        tvMissed.setText(getString(R.string.missed));
        TextView tvNotifications = notificationsRow.findViewById(R.id.tv_setting_name);
        tvNotifications.setText(getString(R.string.notifications));

        //Задаем иконки
        ImageView ivIncoming = incomingRow.findViewById(R.id.iv_setting_icon);
        ivIncoming.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.phone_image, null));

        ImageView ivSms = smsRow.findViewById(R.id.iv_setting_icon);
        ivSms.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sms_image, null));

        ImageView ivMissed = missedRow.findViewById(R.id.iv_setting_icon);
        ivMissed.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.missed_image, null));

        ImageView ivNotifications = notificationsRow.findViewById(R.id.iv_setting_icon);
        ivNotifications.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.notification_image, null));

        //Находим Switch Button'ы и сохраняем их в поля
        incomingSwitch = incomingRow.findViewById(R.id.switch_setting);
        smsSwitch = smsRow.findViewById(R.id.switch_setting);
        missedSwitch = missedRow.findViewById(R.id.switch_setting);
        notificationsSwitch = notificationsRow.findViewById(R.id.switch_setting);

        //Находим логотип приложения и RelativeLayout, инициализируем ему Click Listener
        ImageView logoMainButton = mainView.findViewById(R.id.image_view_main_button);
        RelativeLayout logoMainBackground = mainView.findViewById(R.id.logo_main_background);

        // This must run after the switch fields are assigned above, because it calls
        // configSwitchButtonsFor, which reads them.
        setupLogoMainButton(logoMainButton, logoMainBackground);

        //Находим дополнительные поля в РЯДЕ настройки Уведомления
        notificationHintText = notificationsRow.findViewById(R.id.textView2);
        zeroAppWarning = notificationsRow.findViewById(R.id.image_view_zero_apps_warning);

        //Находим лейауты рядов и сохраняем их в поля, для дальнейшего назначения им click listener
        llIncoming = incomingRow.findViewById(R.id.ll_row_settings);
        // These row layouts only get their click listeners in onResume, not here.
        llSms = smsRow.findViewById(R.id.ll_row_settings);
        llMissed = missedRow.findViewById(R.id.ll_row_settings);
        llNotifications = notificationsRow.findViewById(R.id.ll_row_settings);

        //Добавляем эти ряды на основное вью
        parentLayout.addView(incomingRow);
        // The rows are appended in this order after any children parentLayout already has from its
        // layout file.
        parentLayout.addView(smsRow);
        parentLayout.addView(missedRow);
        parentLayout.addView(notificationsRow);

        //возвращаем основное вью
        return mainView;

    }

    /**
     * Reads the stored master state (true when nothing is saved yet), applies it to the switches
     * and the logo, then makes each logo tap flip it, save it and apply it again.
     */
    private void setupLogoMainButton(final ImageView logoMainButton, final RelativeLayout logoMainBackground) {
        isEnabled = Prefs.getFromPrefs(getContext(), Prefs.MAIN_BUTTON_IS_FLASH_ENABLED, true);
        configSwitchButtonsFor(isEnabled);
        switchMainButtonColors(isEnabled, logoMainButton, logoMainBackground);
        logoMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    isEnabled = false;
                } else {
                    isEnabled = true;
                }
                // The new state is saved before the UI is redrawn, so the preference always holds
                // what the logo shows.
                Prefs.saveToPrefs(
                        getContext(),
                        Prefs.MAIN_BUTTON_IS_FLASH_ENABLED,
                        isEnabled);
                switchMainButtonColors(isEnabled, logoMainButton, logoMainBackground);
                configSwitchButtonsFor(isEnabled);
            }
        });
    }

    /**
     * Only the switches are disabled. The row layouts keep their click listeners, so the detail
     * screens still open while the master state is off.
     */
    private void configSwitchButtonsFor(boolean mainButtonIsFlashEnabled) {
        if (mainButtonIsFlashEnabled) {
            incomingSwitch.setEnabled(true);
            smsSwitch.setEnabled(true);
            missedSwitch.setEnabled(true);
            notificationsSwitch.setEnabled(true);
        } else {
            incomingSwitch.setEnabled(false);
            smsSwitch.setEnabled(false);
            missedSwitch.setEnabled(false);
            notificationsSwitch.setEnabled(false);
        }
    }

    /**
     * Blue logo and background when enabled, red when disabled. The isEnabled parameter hides the
     * field of the same name.
     */
    private void switchMainButtonColors(boolean isEnabled, ImageView logoMain, RelativeLayout logoBackground) {
        if (isEnabled) {
            logoMain.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_main));
            logoBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.logoMainBackgroundBlue));
        } else {
            logoMain.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_main_red));
            logoBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.logoMainBackgroundRed));
        }
    }

    /**
     * Специальная функция для рядов Notifications
     */
    private void setupRowNotifications(final String key, final SwitchButton switchButton, LinearLayout row, final Setting setting, final Map<String, IndividualAppSetting> packageSettings) {

        //Проверка нужно ли выключать или включать
        if (setting.isEnabled() && NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains("com.valrarix.flashoncall")) {
            // The switch shows on only when the stored flag is set and this app's package is
            // listed as an enabled notification listener. Otherwise it shows off even if the
            // stored flag is true.
            switchButton.setCheckedImmediatelyNoEvent(true);
        } else {
            switchButton.setCheckedImmediatelyNoEvent(false);
        }

        //Switch button - запрещаем перетаскивание
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drag moves are consumed so the thumb cannot be slid. Down and up events still
                // pass through, so a tap still toggles the switch and fires onClick.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        //инициальзуем OnClickListener
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When onClick runs, the switch has already toggled, so isChecked() gives the
                // state the user just asked for.
                if (!switchButton.isChecked()) { //switch is disabled (before processing it was enabled)
                    setting.setEnabled(false);
                    storeSetting(key, setting);
                    notificationHintText.setText(getString(R.string.settings));
                    notificationHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSettingText));
                    zeroAppWarning.setVisibility(View.GONE);
                } else { //switch is enabled (before processing it was disabled)
                    if (NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains("com.valrarix.flashoncall")) {
                        setting.setEnabled(true);
                        storeSetting(key, setting);
                        // With no apps configured, the row warns in red and shows the warning icon
                        // even though the setting is on.
                        if (packageSettings.size() == 0) {
                            notificationHintText.setText(getString(R.string.add_application) + "!");
                            notificationHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAppCountWarningRed));
                            zeroAppWarning.setVisibility(View.VISIBLE);
                        } else {
                            notificationHintText.setText(getString(R.string.settings));
                            notificationHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSettingText));
                            zeroAppWarning.setVisibility(View.GONE);
                        }
                    } else {
                        ((MainActivity) getActivity()).waitForNotificationListenerResult();
                        // Without listener access, nothing is saved here and the switch stays
                        // checked. The activity is told to expect a result first, then the system
                        // listener settings open, and resultFromNotificationsSetting later sets
                        // the real state.
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                }
            }
        });

        //далее инициализируем клик на лейаут
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the notifications detail screen for this key in place of the content
                // container. It goes on the back stack, so Back returns here and onResume rebinds
                // the rows.
                FragmentNotifications fragmentNotifications = new FragmentNotifications();
                Bundle bundle = new Bundle();
                bundle.putString(FragmentNotifications.KEY_CONFIG_NAME, key);
                fragmentNotifications.setArguments(bundle);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack("fragment_notifications_settings")
                        .replace(R.id.content, fragmentNotifications, "fragment_notifications_settings")
                        .commit();

                // Rebuilds the options menu for the newly shown screen.
                getActivity().invalidateOptionsMenu();
            }
        });

        //И в итоге показываем или не показываем вспомогательный текст
        if (packageSettings.size() == 0 && switchButton.isChecked()) {
            // Uses the checked state set at the top of this method. Example: flag on, access
            // granted and 0 apps gives the red "add application!" text with the icon; with the
            // switch off, the normal settings text shows whatever the app count.
            notificationHintText.setText(getString(R.string.add_application) + "!");
            notificationHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAppCountWarningRed));
            zeroAppWarning.setVisibility(View.VISIBLE);
        } else {
            notificationHintText.setText(getString(R.string.settings));
            notificationHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSettingText));
            zeroAppWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Эта функция настройки ряда для любой настройки кроме уведомлений.
     * В ней проверка разрешений является обязательной
     *
     * @param key          ключ конфигурации
     * @param switchButton кнопка-Свитч
     * @param row          целый ряд
     * @param setting      экземпляр сеттинга
     */
    private void setupRowSettings(final String key, final SwitchButton switchButton, LinearLayout row, final Setting setting) {

        // Same rule as the notifications row, but the check is the runtime permission that
        // checkPermissionFor maps to this key.
        if (setting.isEnabled() && checkPermissionFor(key)) {
            switchButton.setCheckedImmediatelyNoEvent(true);
        } else {
            switchButton.setCheckedImmediatelyNoEvent(false);
        }

        //Switch button - запрещаем перетаскивание
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        //инициальзуем OnClickListener
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning a switch off only saves the flag. Granted permissions stay in place.
                if (!switchButton.isChecked()) { //switch is disabled (before processing it was enabled)
                    setting.setEnabled(false);
                    storeSetting(key, setting);
                } else { //switch is enabled (before processing it was disabled)
                    if (checkPermissionFor(key)) {
                        setting.setEnabled(true);
                        storeSetting(key, setting);
                    } else {
                        // The setting is not saved yet. The switch stays checked until
                        // permissionResult confirms or reverts it. Keys other than these three
                        // request nothing.
                        if (key.equals(Configuration.INCOMING)) {
                            requestPhonePermission();
                        } else if (key.equals(Configuration.SMS)) {
                            requestSmsPermission();
                        } else if (key.equals(Configuration.MISSED)) {
                            requestPhoneMissedPermission();
                        }
                    }
                }
            }
        });

        //далее инициализируем клик на лейаут
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the generic settings screen for this key, placed on the back stack like
                // the notifications row. Unlike that row, the options menu is not invalidated
                // here.
                FragmentSettings fragmentSettings = new FragmentSettings();
                Bundle bundle = new Bundle();
                bundle.putString(FragmentSettings.SETTING_NAME_KEY, key); //setting key with name
                fragmentSettings.setArguments(bundle);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack("fragment_selected_settings")
                        .replace(R.id.content, fragmentSettings, "fragment_selected_settings")
                        .commit();
            }
        });
    }

    /**
     * Функция для сохранения нового настройки в конфигурацию
     *
     * @param contentName название ключ контента
     * @param setting     измененный сеттинг
     */
    private void storeSetting(String contentName, Setting setting) {
        // Takes the activity's current Configuration, replaces the map entry for this key with the
        // changed Setting, and hands the whole config to storeConfig.
        Configuration config = ((MainActivity) getActivity()).getConfig();
        config.getConfigMap().put(contentName, setting);

        ((MainActivity) getActivity()).storeConfig(config);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebound on every resume, so switch states catch up after a permission dialog,
        // the system settings or a detail screen. Each call replaces the listeners set on the
        // previous resume.
        Configuration config = ((MainActivity) getActivity()).getConfig();

        setupRowSettings(
                Configuration.INCOMING,
                incomingSwitch,
                llIncoming,
                config.getSetting(Configuration.INCOMING));

        setupRowSettings(
                Configuration.SMS,
                smsSwitch,
                llSms,
                config.getSetting(Configuration.SMS));

        setupRowSettings(
                Configuration.MISSED,
                missedSwitch,
                llMissed,
                config.getSetting(Configuration.MISSED));

        setupRowNotifications(
                Configuration.NOTIFICATIONS,
                notificationsSwitch,
                llNotifications,
                config.getSetting(Configuration.NOTIFICATIONS),
                config.getPackageIndividualSettings());

        // Reports this screen to Firebase Analytics under the class's simple name.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), null);
    }

    /**
     * Incoming and missed both need the phone-state and call-log permissions, and SMS needs only
     * READ_SMS. Any other key, notifications included, returns false.
     */
    private boolean checkPermissionFor(String keyName) {
        switch (keyName) {
            case Configuration.INCOMING:
                return checkPhonePermission();
            case Configuration.SMS:
                return checkSmsPermission();
            case Configuration.MISSED:
                return checkPhonePermission();
        }
        return false;
    }

    private boolean checkPhonePermission() {
        // Both permissions must be granted. If either one is missing, the result is false.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_PHONE_STATE & READ_CALL_LOG permission GRANTED");
            return true;
        } else {
            Log.d(TAG, "READ_PHONE_STATE & READ_CALL_LOG permission DENIED");
            return false;
        }
    }

    private boolean checkSmsPermission() {
        // Only READ_SMS is checked here, although requestSmsPermission also asks for RECEIVE_SMS.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_SMS permission GRANTED");
            return true;
        } else {
            Log.d(TAG, "READ_SMS permission DENIED");
            return false;
        }
    }

    private void requestPhonePermission() {
        ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.READ_CALL_LOG
                },
                PERMISSION_READ_PHONE_STATE_CALL_LOGS);
    }

    /**
     * Asks for the same two permissions as requestPhonePermission, but with the missed-call code
     * so that permissionResult updates the missed row.
     */
    private void requestPhoneMissedPermission() {
        ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.READ_CALL_LOG
                },
                PERMISSION_MISSED_CALL_LOGS);
    }

    private void requestSmsPermission() {
        // If READ_SMS is already granted, no request is made and so permissionResult is never
        // called for SMS.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{
                            android.Manifest.permission.READ_SMS,
                            android.Manifest.permission.RECEIVE_SMS
                    },
                    PERMISSION_READ_SMS);
        }
    }

    /**
     * Представляет собой результат работы разрешений.
     * В соответствии с настройкой в конфигурации, убеждаемся в разрешении
     * и отмечаем SwitchButton
     */
    public void permissionResult(int requestCode, String permissions[], int[] grantResults) {
        // The host forwards its permission results here. Each case needs exactly two results, both
        // granted. Example: for SMS, granting READ_SMS but denying RECEIVE_SMS gives {GRANTED,
        // DENIED}, which unchecks the switch. An empty array from an interrupted request also
        // counts as denied.
        switch (requestCode) {
            case PERMISSION_READ_PHONE_STATE_CALL_LOGS:
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission READ_PHONE_STATE && CALL_LOGS granted");
                    Setting setting = ((MainActivity) getActivity()).getConfig().getSetting(Configuration.INCOMING);
                    setting.setEnabled(true);
                    storeSetting(Configuration.INCOMING, setting);
                    // setChecked does not call the click listener, so saving the setting just
                    // above is the only place this grant is persisted.
                    incomingSwitch.setChecked(true);
                } else {
                    Log.d(TAG, "Permission READ_PHONE_STATE && CALL_LOGS denied");
                    // Only the switch is turned off. The stored flag for this key is left as it
                    // was.
                    incomingSwitch.setChecked(false);
                }
                break;
            case PERMISSION_READ_SMS:
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission READ_SMS granted");
                    Setting setting = ((MainActivity) getActivity()).getConfig().getSetting(Configuration.SMS);
                    setting.setEnabled(true);
                    storeSetting(Configuration.SMS, setting);
                    smsSwitch.setChecked(true);
                } else {
                    Log.d(TAG, "Permission READ_PHONE_STATE && CALL_LOGS denied");
                    smsSwitch.setChecked(false);
                }
                break;
            case PERMISSION_MISSED_CALL_LOGS: {
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission READ_PHONE_STATE && CALL_LOGS granted");
                    Setting setting = ((MainActivity) getActivity()).getConfig().getSetting(Configuration.MISSED);
                    setting.setEnabled(true);
                    storeSetting(Configuration.MISSED, setting);
                    missedSwitch.setChecked(true);
                } else {
                    Log.d(TAG, "Permission READ_PHONE_STATE && CALL_LOGS denied");
                    missedSwitch.setChecked(false);
                }
                break;
            }
        }
    }

    /**
     * Проверяет, включен ли слушатель уведомлений для приложения,
     * и в соответствии с этим отмечает наш SwitchButton
     */
    public void resultFromNotificationsSetting() {
        // Called after returning from the system listener settings. Access there turns the setting
        // on, saves it and checks the switch. Without access, only the switch is unchecked and the
        // stored flag stays as it was.
        if (NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains("com.valrarix.flashoncall")) {
            Setting setting = ((MainActivity) getActivity()).getConfig().getSetting(Configuration.NOTIFICATIONS);
            setting.setEnabled(true);
            storeSetting(Configuration.NOTIFICATIONS, setting);
            notificationsSwitch.setChecked(true);
        } else {
            notificationsSwitch.setChecked(false);
        }
    }

    public void openWebPage(String url) {
        Uri webPage = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
        // Checking for an activity that handles the intent prevents startActivity from throwing
        // when no app can open a link. A toast is shown instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), "Can't find browser. Open policy from Market", Toast.LENGTH_LONG).show();
        }
    }

    public void fixButtonStateAfterReturn() {
        // Each field is null-checked because this may run before onCreateView has assigned the
        // switches.
        if (incomingSwitch != null) {
            if (!checkPermissionFor(Configuration.INCOMING)) {
                incomingSwitch.setChecked(false);
            } else {
                // Only the incoming switch is also forced on when its permissions are present. The
                // other switches are only ever turned off here, and nothing in this method writes
                // to the configuration.
                incomingSwitch.setChecked(true);
            }
        }
        if (smsSwitch != null) {
            if (!checkPermissionFor(Configuration.SMS)) {
                smsSwitch.setChecked(false);
            }
        }
        if (missedSwitch != null) {
            if (!checkPermissionFor(Configuration.MISSED)) {
                missedSwitch.setChecked(false);
            }
        }
        if (notificationsSwitch != null) {
            if (!NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains("com.valrarix.flashoncall")) {
                notificationsSwitch.setChecked(false);
            }
        }
    }

}
