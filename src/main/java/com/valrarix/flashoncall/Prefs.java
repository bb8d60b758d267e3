/*
 * Static helpers over one private SharedPreferences file that holds the app's settings, including
 * the JSON config string and the main flash switch. Each save opens the file by NAME, writes one
 * typed value and commits it with apply(), which returns before the disk write finishes. Each get
 * reads from the same file and falls back to a default supplied by the caller.
 */
package com.valrarix.flashoncall;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
class Prefs {
    /**
     * File name shared by every method; changing it leaves all previously saved values
     * unreachable.
     */
    private static final String NAME = "FLASH_ON_CALL_ART_LINE";

    /**
     * Holds the Configuration as a JSON string; the receivers pass the literal "NULL" as the
     * default to detect that it is missing.
     */
    public static final String MAIN_CONFIG_KEY = "FLASH_ON_CALL_CONFIG";
    public static final String NOTIFICATION_NOTE_DISABLED_WHEN_SCREEN_ON_SHOWN = "NOTIFICATION_NOTE_DISABLED_WHEN_SCREEN_ON_SHOWN";
    public static final String MAIN_BUTTON_IS_FLASH_ENABLED = "MAIN_BUTTON_IS_FLASH_ENABLED";

    /**
     * Overloads pick the put method by the value's static type, so an int argument is saved as an
     * int, not a long.
     */
    static void saveToPrefs(Context context, String name, long value) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    static void saveToPrefs(Context context, String name, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    static void saveToPrefs(Context context, String name, String value) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    static void saveToPrefs(Context context, String name, int value) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    /**
     * A key must be read with the same type it was saved with, since SharedPreferences throws
     * ClassCastException on a mismatch.
     */
    static boolean getFromPrefs(Context context, String name, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(name, defValue);
    }

    static int getFromPrefs(Context context, String name, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        return prefs.getInt(name, defValue);
    }

    static String getFromPrefs(Context context, String name, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
        return prefs.getString(name, defValue);
    }
}
