/*
 * Reads localization strings from a properties file on external storage, whose name is an
 * application setting defaulting to "bk.properties". update(), which the constructor runs once,
 * rebuilds the table. A missing file is only logged and leaves the table empty, and an I/O error
 * also empties it. Lookups return the stored value when the key exists and the caller's default
 * otherwise.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class LocalizationSettingsProvider implements ISettingsProvider {
    private final AppModule mAppModule;
    private final SettingsModule mSettingsModule;

    private Properties mLocalizationProperties;

    private final static String LOG_TAG = LocalizationSettingsProvider.class.getSimpleName();

    public LocalizationSettingsProvider(AppModule pAppModule, SettingsModule pSettingsModule) {
        mAppModule = pAppModule;
        mSettingsModule = pSettingsModule;

        update();
    }

    @Override
    public void update() {
        String localizationPropName = mSettingsModule.getApplicationSetting("settings.provider.localization.filename", "bk.properties");

        mLocalizationProperties = new Properties();

        InputStream inputStream = null;
        InputStreamReader reader = null;

        try {
            // Path parts are joined by plain concatenation, so the save path must end with a
            // separator: "/sd/app/" plus the default name gives
            // "/sd/app/data/localization/bk.properties".
            File localizationPropFile = new File(mAppModule.provideExternalSavepath() + "data/localization/" + localizationPropName);
            // Checking existence first turns a missing file into a logged error instead of an
            // exception.
            if(localizationPropFile.exists()) {
                inputStream = new FileInputStream(localizationPropFile);
                reader = new InputStreamReader(inputStream, "UTF-8");

                mLocalizationProperties.load(reader);
            } else {
                Log.e(LOG_TAG, "Can't locate localization properties at path: '" + mAppModule.provideExternalSavepath() + "data/localization/" + localizationPropName + "'.");
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't load localization properties.", e);
            // Keys read before the error are discarded, so a half-read file counts as empty.
            mLocalizationProperties = new Properties();
        } finally {
            IOUtil.close(inputStream);
            IOUtil.close(reader);
        }
    }

    @Override
    public boolean hasSettingsKey(String pKey) {
        return mLocalizationProperties != null && mLocalizationProperties.containsKey(pKey);
    }

    @Override
    public String getAsString(String pKey) {
        return getAsString(pKey, null);
    }

    @Override
    public String getAsString(String pKey, String pDefaultValue) {
        String myResult;

        // getAsString(pKey) routes here with null, so absent keys yield null.
        if(hasSettingsKey(pKey)) {
            myResult = mLocalizationProperties.getProperty(pKey, pDefaultValue);
        } else {
            myResult = pDefaultValue;
        }

        return myResult;
    }
}
