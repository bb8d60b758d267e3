/*
 * Carries an installed app's package name, visible name and icon; they are set once by the
 * constructor and only read afterwards, and FragmentSettingsIndividualApp matches entries by
 * package name to take the visible name.
 */
package com.valrarix.domain;

import android.graphics.drawable.Drawable;

/**
 * An installed application as the lists show it.
 */
public class AppInfo {
    private String packageName;
    private String appName;
    private Drawable icon;

    public AppInfo(String packageName, String appName, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
