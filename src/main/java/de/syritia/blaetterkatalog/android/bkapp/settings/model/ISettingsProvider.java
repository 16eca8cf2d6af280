/*
 * Read-only settings source contract: reload, test a key's presence, and fetch string values with
 * an optional default.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

public interface ISettingsProvider {
    void update();

    boolean hasSettingsKey(String pKey);

    String getAsString(String pKey);
    String getAsString(String pKey, String pDefaultValue);
}
