/*
 * Loads key/value settings from the bundled "application.properties" asset into an in-memory
 * Properties table and answers lookups from it. The constructor calls update() once, and each
 * later update() replaces the whole table, while lookups only read it. If the app context is
 * missing or reading fails, the table is left empty, so every key reports absent and getAsString
 * returns the caller's default.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ApplicationSettingsProvider implements ISettingsProvider {
    public static final String APPLICATION_PROPERTIES_FILENAME = "application.properties";
    private final AppModule mAppModule;

    private Properties mApplicationProperties = new Properties();

    private static final String LOG_TAG = ApplicationSettingsProvider.class.getSimpleName();

    public ApplicationSettingsProvider(AppModule pAppModule) {
        mAppModule = pAppModule;
        update();
    }

    @Override
    public void update() {
        // Reset first so that a skipped or failed load never leaves entries from an earlier call
        // behind.
        mApplicationProperties = new Properties();

        Context assetContext = mAppModule.provideAppContext();

        if(assetContext != null) {
            AssetManager assetManager = assetContext.getAssets();

            InputStream inputStream = null;
            InputStreamReader reader = null;
            try {
                inputStream = assetManager.open(APPLICATION_PROPERTIES_FILENAME);
                // Decodes as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream)
                // assumes, so non-Latin text in the file is kept.
                reader = new InputStreamReader(inputStream, "UTF-8");
                mApplicationProperties.load(reader);

            } catch (IOException e) {
                Log.e(LOG_TAG, "Can't load application-properties from assets.", e);
                // Discards any keys already read before the error, so loading is all-or-nothing.
                mApplicationProperties = new Properties();
            }
            finally {
                IOUtil.close(inputStream);
                IOUtil.close(reader);
            }
        } else {
            Log.e(LOG_TAG, "Can't retrieve AssetManager from App-Context.");
        }
    }

    @Override
    public boolean hasSettingsKey(String pKey) {
        return mApplicationProperties != null && mApplicationProperties.containsKey(pKey);
    }

    @Override
    public String getAsString(String pKey) {
        return getAsString(pKey, null);
    }

    @Override
    public String getAsString(String pKey, String pDefaultValue) {
        String myResult = pDefaultValue;

        // The presence check makes an absent key return pDefaultValue; getAsString(pKey) passes
        // null as that default.
        if(hasSettingsKey(pKey)) {
            myResult = mApplicationProperties.getProperty(pKey, pDefaultValue);
        }

        return myResult;
    }


}
