/*
 * Write side for settings: store or delete a string, then apply pending edits.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

public interface ISettingsPersistence {
    void putString(String pKey, String pValue);
    void removeString(String pKey);
    void commit();
}
