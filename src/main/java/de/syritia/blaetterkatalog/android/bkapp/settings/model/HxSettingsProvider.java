/*
 * Loads a properties table from an asset whose name is built from an "assets base" setting, then
 * answers key lookups from it. The base comes from SettingsModule.getSetting and, only if that
 * yields null, from the application setting of the same key with "" as default. The constructor
 * loads once; update() rebuilds the table from scratch, and any read error leaves it empty so all
 * keys read as absent.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class HxSettingsProvider implements ISettingsProvider {
    private AppModule mAppModule;
    private SettingsModule mSettingsModule;

    /**
     * Stores all properties loaded from the hx properties asset.
     */
    private Properties mHxProperties;

    private static final String LOG_TAG = "HxSettingsProvider";


    public HxSettingsProvider(AppModule pAppModule, SettingsModule pSettingsModule) {
        mAppModule = pAppModule;
        mSettingsModule = pSettingsModule;

        update();
    }

    /**
     * Reloads the hx-properties.
     */
    @Override
    public void update() {
        mHxProperties = new Properties();

        /*
         * The asset base is taken from the settings, falling back to the application settings.
         */
        String assetsBase;
        // The settings-level value takes precedence; the application setting is consulted only on
        // null.
        assetsBase = mSettingsModule.getSetting("settings.hx.assets.base");
        if (assetsBase == null) {
            assetsBase = mSettingsModule.getApplicationSetting("settings.hx.assets.base", "");
        }

        // An empty base is only warned about; loading still proceeds with the file name
        // "assets__bk_properties".
        if (assetsBase.isEmpty()) {
            Log.w(LOG_TAG, "Asset Base is empty! This may not be expected.");
        }

        // For example, a base of "shop" yields the asset name "assets_shop_bk_properties".
        String hxPropFilename = "assets_" + assetsBase + "_" + "bk" + "_properties";

        InputStream inputStream = null;
        InputStreamReader reader = null;

        try {
            inputStream = mAppModule.provideAppContext().getAssets().open(hxPropFilename);
            reader = new InputStreamReader(inputStream, "UTF-8");

            mHxProperties.load(reader);

        } catch (IOException e) {
            Log.e(LOG_TAG, "Error loading hx-properties from path: '" + hxPropFilename + "': '" + e.getMessage() + "'.");
            // Partial content is dropped, so a broken file behaves like a missing one.
            mHxProperties = new Properties();
        } finally {
            IOUtil.close(inputStream);
            IOUtil.close(reader);
        }

        // Dumps the full table at debug level after every reload, including the empty table left
        // after a failure.
        Log.d(LOG_TAG, "HxProperties: " + mHxProperties.toString());
    }

    @Override
    public boolean hasSettingsKey(String pKey) {
        return mHxProperties != null && mHxProperties.containsKey(pKey);
    }

    @Override
    public String getAsString(String pKey) {
        String myResult = null;

        // Same result as getAsString(pKey, null): null when the key is absent, otherwise the
        // stored value.
        if (hasSettingsKey(pKey)) {
            myResult = getAsString(pKey, null);
        }

        return myResult;
    }

    @Override
    public String getAsString(String pKey, String pDefaultValue) {
        String myResult = pDefaultValue;

        if (hasSettingsKey(pKey)) {
            myResult = mHxProperties.getProperty(pKey, pDefaultValue);
        }

        return myResult;
    }
}
