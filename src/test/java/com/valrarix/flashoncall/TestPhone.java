/*
 * Builds a fake phone from Robolectric shadows for the job tests. setUp must run first, because it
 * stores the Application in app, which camera, battery, store, stored, broadcast and
 * runStartedService read. The torch list collects each torch change that the camera manager
 * reports, and torchLit with waitFor polls it while the main looper is idled. Both provider
 * authorities are served by PhoneData, which reads the static db and picks the table from the
 * URI's last path segment. Configurations go to and come from preferences as Gson JSON.
 */
package com.valrarix.flashoncall;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.BatteryManager;

import com.google.gson.Gson;
import com.valrarix.configuration.Configuration;
import com.valrarix.configuration.IndividualAppSetting;
import com.valrarix.configuration.Setting;
import com.valrarix.flashJob.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's parts that the jobs use, for the tests: one camera with a flash whose torch changes
 * are logged, a battery at 80 %, and the call log and SMS inbox as one in-memory database served
 * under the phone's authorities.
 */
class TestPhone {
    /**
     * A synchronized list, so each add from the callback and each contains from torchLit is
     * atomic; setUp clears it.
     */
    static final List<Boolean> torch = Collections.synchronizedList(new ArrayList<Boolean>());
    /**
     * Replaced on every setUp, so rows inserted by an earlier test are gone.
     */
    static SQLiteDatabase db;
    static Application app;

    static void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Puts the static job and call state back to idle before the rest of the phone is built.
        resetCalls();

        camera();
        // Cleared before the callback is registered, so entries from an earlier test are dropped.
        torch.clear();
        // A null handler runs the callback on the calling thread's looper, here the main looper,
        // which is why waitFor idles it.
        app.getSystemService(CameraManager.class).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        battery(80);

        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, last_modified INTEGER)");
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, read INTEGER)");
        // Each authority gets its own provider instance, but both read the shared static db.
        Robolectric.setupContentProvider(PhoneData.class, "call_log");
        Robolectric.setupContentProvider(PhoneData.class, "sms");
    }

    static void camera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** No job runs and the phone is idle, as after a reboot. */
    static void resetCalls() throws Exception {
        JobRunnerHolder.jobType = JobRunnerHolder.JobType.NO_JOB;
        // lastState is read by reflection because it is not accessible here; set gets a null
        // target because the field is static, and 0 is the idle state.
        Field lastState = PhoneCallBroadcastReceiver.class.getDeclaredField("lastState");
        lastState.setAccessible(true);
        lastState.set(null, 0);
    }

    static void battery(int level) {
        // Sets the percentage that getIntProperty(BATTERY_PROPERTY_CAPACITY) returns.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    /**
     * A configuration with every event enabled on the short SMS pattern, and the app
     * "com.example.chat" chosen for notifications.
     */
    static Configuration config(int repeat, int pause) {
        // For example, config(3, 500) gives four settings, each on the SMS pattern with repeat 3
        // and pause 500, plus one app entry with the same values, and saves the result before
        // returning it.
        HashMap<String, Setting> settings = new HashMap<>();
        for (String key : new String[]{Configuration.INCOMING, Configuration.MISSED, Configuration.SMS, Configuration.NOTIFICATIONS}) {
            Setting setting = new Setting(Pattern.SMS);
            setting.setEnabled(true);
            setting.setRepeat(repeat);
            setting.setPause(pause);
            settings.put(key, setting);
        }
        HashMap<String, IndividualAppSetting> apps = new HashMap<>();
        apps.put("com.example.chat", new IndividualAppSetting(Pattern.SMS, repeat, pause));
        return store(new Configuration(settings, apps));
    }

    static Configuration store(Configuration configuration) {
        Prefs.saveToPrefs(app, Prefs.MAIN_CONFIG_KEY, new Gson().toJson(configuration));
        return configuration;
    }

    static Configuration stored() {
        return new Gson().fromJson(Prefs.getFromPrefs(app, Prefs.MAIN_CONFIG_KEY, "NULL"), Configuration.class);
    }

    static void broadcast(Intent intent) {
        // Receivers run on the main looper, so idling it delivers the broadcast before this method
        // returns.
        app.sendBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    /** Runs the FlashService start that a receiver asked for, as the system would. */
    static ServiceController<FlashService> runStartedService() {
        // Takes the intent a receiver passed to startService, so the service sees that receiver's
        // extras.
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1 are passed to onStartCommand.
        return Robolectric.buildService(FlashService.class, intent).create().startCommand(0, 1);
    }

    static Callable<Boolean> torchLit() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return torch.contains(true);
            }
        };
    }

    static Callable<Boolean> stoppedBySelf(final ServiceController<FlashService> service) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        };
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times with 20 ms sleeps, about 10 s, and idles the main looper each
        // round so callbacks posted by the job run; the final assert fails the test if the
        // condition is still false.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(app.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * The phone's call log and SMS inbox: the tables calls and inbox of the test's database. Rows
     * are handed on in a MatrixCursor, whose column names match in any case, as they do across
     * processes on the phone, and newest first unless the query asks for another order.
     */
    public static class PhoneData extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder == null ? "_id DESC" : sortOrder);
            MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                // Every non-null value is copied as a string; MatrixCursor parses it back when it
                // is read with getInt or getLong.
                for (int i = 0; i < row.length; i++) row[i] = cursor.isNull(i) ? null : cursor.getString(i);
                rows.addRow(row);
            }
            cursor.close();
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
