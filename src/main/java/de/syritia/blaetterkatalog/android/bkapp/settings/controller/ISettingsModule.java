/*
 * Contract for reading and writing string settings; the two PERSISTENCE_ constants choose which
 * writable store putString and removeString address.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.controller;

public interface ISettingsModule {

    public static final int PERSISTENCE_PREFERENCES = 0;
    public static final int PERSISTENCE_PREFERENCES_NME = 1;

    void putString(String pKey, String pValue, int pPersistencyMode);

    void removeString(String pKey, int pPersistencyMode);

    void commitSettings();

    String getSetting(String pKey);

    String getSetting(String pKey, String pDefaultValue);

    String getApplicationSetting(String pKey, String pDefaultValue);
}
