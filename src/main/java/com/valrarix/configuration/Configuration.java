/*
 * Holds the app's flash configuration as two string-keyed maps: shared Setting objects, and
 * IndividualAppSetting objects keyed by package name. The object keeps the maps it is given rather
 * than copies. Puts and removes through its methods therefore change the caller's maps too. The
 * no-argument constructor leaves both maps null until a setter supplies them.
 */
package com.valrarix.configuration;

import java.util.Map;

public class Configuration {
    public static final String MISSED = "MISSED";
    public static final String INCOMING = "INCOMING";
    public static final String  SMS = "SMS";
    public static final  String NOTIFICATIONS = "NOTIFICATIONS";

    private Map<String,Setting> configMap; //configuration for common flala service
    private Map<String, IndividualAppSetting> packageIndividualSettings; //configurations for individual apps

    public Configuration(Map<String, Setting> configMap, Map<String, IndividualAppSetting> packageIndividualSettings) {
        this.configMap = configMap;
        this.packageIndividualSettings = packageIndividualSettings;
    }

    public Configuration() {
    }

    public Map<String, Setting> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String, Setting> configMap) {
        this.configMap = configMap;
    }

    public void setSetting(String key, Setting setting){
        configMap.put(key, setting);
    }

    /**
     * Returns null both when no map has been set and when the key is absent.
     */
    public Setting getSetting(String key){
        if(configMap == null) return null;
        return configMap.get(key);
    }

    public IndividualAppSetting getPackageSetting(String packageName){
        return packageIndividualSettings.get(packageName);
    }

    /**
     * A second put for the same package replaces the earlier setting.
     */
    public void setPackageSetting(String packageName, IndividualAppSetting individualAppSetting){
        packageIndividualSettings.put(packageName, individualAppSetting);
    }

    /**
     * Removing a package that has no entry leaves the map unchanged.
     */
    public void removePackageName(String packageName){
        packageIndividualSettings.remove(packageName);
    }

    public Map<String, IndividualAppSetting> getPackageIndividualSettings() {
        return packageIndividualSettings;
    }

    public void setPackageIndividualSettings(Map<String, IndividualAppSetting> packageIndividualSettings) {
        this.packageIndividualSettings = packageIndividualSettings;
    }
}
