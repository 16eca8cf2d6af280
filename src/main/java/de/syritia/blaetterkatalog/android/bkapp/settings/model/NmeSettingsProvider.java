/*
 * Read-only view of a SharedPreferences file whose name is an application setting defaulting to
 * "nmeAppPrefs", the same name the other Nme provider uses. update(), which the constructor calls,
 * re-fetches the instance and needs a non-null app context.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

import android.content.Context;
import android.content.SharedPreferences;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;

public class NmeSettingsProvider implements ISettingsProvider {
    private SharedPreferences mNmePreferences;

    private final AppModule mAppModule;
    private final SettingsModule mSettingsModule;

    private final String mNmePrefIdentifier;


    public NmeSettingsProvider(AppModule pAppModule, SettingsModule pSettingsModule) {
        mAppModule = pAppModule;
        mSettingsModule = pSettingsModule;

        mNmePrefIdentifier = mSettingsModule.getApplicationSetting("settings.provider.nme.prefidentifier", "nmeAppPrefs");
        update();
    }

    @Override
    public void update() {
        mNmePreferences = mAppModule.provideAppContext().getSharedPreferences(mNmePrefIdentifier, Context.MODE_PRIVATE);
    }

    @Override
    public boolean hasSettingsKey(String pKey) {
        return mNmePreferences != null ? mNmePreferences.contains(pKey) : false;
    }

    @Override
    public String getAsString(String pKey) {
        // When the key exists its stored string is returned, with the key itself passed as the
        // fallback default; absent keys give null.
        return hasSettingsKey(pKey) ? mNmePreferences.getString(pKey, pKey) : null;
    }

    @Override
    public String getAsString(String pKey, String pDefaultValue) {
        // Absent keys return null; pDefaultValue is only passed through to getString.
        return hasSettingsKey(pKey) ? mNmePreferences.getString(pKey, pDefaultValue) : null;
    }
}
