/*
 * Answers string-setting lookups by asking a fixed chain of providers in turn, and writes values
 * through two writable stores. Both lists are built lazily. getSetting builds the provider chain
 * on first use, while putString, removeString and commitSettings build the persistence list. The
 * persistence list reuses the writable providers already in the chain, so reads and writes reach
 * the same objects. Application settings bypass the chain and come from a separate provider that
 * is also created on first use; both read paths strip every double-quote character from the value.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.controller;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.ApplicationSettingsProvider;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.HxSettingsProvider;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.ISettingsPersistence;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.ISettingsProvider;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.LocalizationSettingsProvider;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.MutablePreferencesSettingsProvider;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.NmeMutablePreferencesSettingsProvider;
import de.syritia.blaetterkatalog.android.bkapp.settings.model.NmeSettingsProvider;

import java.util.ArrayList;
import java.util.List;

public class SettingsModule implements ISettingsModule {

    private static final String LOG_TAG = SettingsModule.class.getSimpleName();

    /**
     * Required dependency that is passed to every provider; the constructor rejects null with a
     * ModuleInitException.
     */
    private final AppModule mAppModule;
    /**
     * Created when first needed and then kept; its order decides which provider answers a key.
     */
    private List<ISettingsProvider> mSettingsProviderList;
    /**
     * Indexed by the PERSISTENCE_ constants: slot 0 holds the MutablePreferencesSettingsProvider
     * and slot 1 the NmeMutablePreferencesSettingsProvider.
     */
    private List<ISettingsPersistence> mSettingsPersistenceList;
    private ISettingsProvider mApplicationSettings;

    public SettingsModule(AppModule pAppModule) throws ModuleInitException {

        if (pAppModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing module-dependency: 'AppModule.'");
        } else {
            mAppModule = pAppModule;
        }
    }


    @Override
    public void putString(String pKey, String pValue, int pPersistencyMode) {

        if (mSettingsPersistenceList == null) {
            setupSettingsPersistenceList();
        }

        // The mode is used directly as a list index, so only 0 and 1 are valid; any other value
        // makes ArrayList.get throw IndexOutOfBoundsException.
        if (mSettingsPersistenceList.get(pPersistencyMode) != null) {
            mSettingsPersistenceList.get(pPersistencyMode).putString(pKey, pValue);
        }
    }

    @Override
    public void removeString(String pKey, int pPersistencyMode) {

        if (mSettingsPersistenceList == null) {
            setupSettingsPersistenceList();
        }

        if (mSettingsPersistenceList.get(pPersistencyMode) != null) {
            mSettingsPersistenceList.get(pPersistencyMode).removeString(pKey);
        }
    }

    @Override
    public void commitSettings() {

        if (mSettingsPersistenceList == null) {
            setupSettingsPersistenceList();
        }

        // Commits both stores in slot order, PERSISTENCE_PREFERENCES first.
        for (ISettingsPersistence current : mSettingsPersistenceList) {
            current.commit();
        }
    }

    @Override
    public String getSetting(String pKey) {
        // With a null default an unknown key yields null, which callers such as LoginFragment use
        // to tell that a setting is absent.
        return this.getSetting(pKey, null);
    }

    @Override
    public String getSetting(String pKey, String pDefaultValue) {

        if (mSettingsProviderList == null) {
            setupSettingsProviderList();
        }

        String myReturnValue;

        // The first provider that reports the key wins, even if it then returns null, and later
        // providers are not asked. The default goes to that provider too. Example: a stored value
        // of "abc" including its quote marks comes back as abc.
        for (ISettingsProvider curProvider : mSettingsProviderList) {
            if (curProvider.hasSettingsKey(pKey)) {

                myReturnValue = curProvider.getAsString(pKey, pDefaultValue);

                if (myReturnValue != null) {
                    myReturnValue = myReturnValue.replace("\"", "");
                }

                return myReturnValue;
            }
        }

        // Reached only when no provider in the chain knows the key.
        return pDefaultValue;
    }

    @Override
    public String getApplicationSetting(String pKey, String pDefaultValue) {

        if (mApplicationSettings == null) {
            setupApplicationSettingsProvider();
        }

        // The provider applies the default itself; quotes are stripped afterwards, as in
        // getSetting.
        String result = mApplicationSettings.getAsString(pKey, pDefaultValue);

        if (result != null) {
            result = result.replace("\"", "");
        }

        return result;
    }

    private void setupApplicationSettingsProvider() {
        mApplicationSettings = new ApplicationSettingsProvider(mAppModule);
    }

    private void setupSettingsProviderList() {

        // Providers are queried in this order; the first one that knows a key answers it.
        mSettingsProviderList = new ArrayList<>();
        // The two writable stores come first in the chain, so they are asked before the other
        // three providers.
        mSettingsProviderList.add(new MutablePreferencesSettingsProvider(mAppModule, this));
        mSettingsProviderList.add(new NmeMutablePreferencesSettingsProvider(mAppModule));
        mSettingsProviderList.add(new NmeSettingsProvider(mAppModule, this));
        mSettingsProviderList.add(new LocalizationSettingsProvider(mAppModule, this));
        mSettingsProviderList.add(new HxSettingsProvider(mAppModule, this));
    }

    /**
     * Fills the persistence list by index, slot 0 before slot 1; ArrayList.add(index, value) needs
     * index ≤ size, so adding slot 1 first would throw.
     */
    private void setupSettingsPersistenceList() {

        // A null or empty chain is rebuilt first so that the writable providers can be taken from
        // it.
        if (mSettingsProviderList == null || mSettingsProviderList.size() == 0) {
            setupSettingsProviderList();
        }

        mSettingsPersistenceList = new ArrayList<>();

        boolean providerFound = false;

        for (ISettingsProvider curProvider : mSettingsProviderList) {
            if (curProvider instanceof MutablePreferencesSettingsProvider) {
                // The cast requires this provider class to implement ISettingsPersistence; sharing
                // the instance means that putString writes to the same object that getSetting
                // queries.
                mSettingsPersistenceList.add(PERSISTENCE_PREFERENCES, (ISettingsPersistence) curProvider);
                providerFound = true;
                break;
            }
        }

        // With the chain from setupSettingsProviderList this search always succeeds; a fallback
        // instance would sit outside the chain and serve only writes.
        if (!providerFound) {
            mSettingsPersistenceList.add(PERSISTENCE_PREFERENCES, new MutablePreferencesSettingsProvider(mAppModule, this));
        }

        providerFound = false;

        for (ISettingsProvider curProvider : mSettingsProviderList) {
            if (curProvider instanceof NmeMutablePreferencesSettingsProvider) {
                mSettingsPersistenceList.add(PERSISTENCE_PREFERENCES_NME, (ISettingsPersistence) curProvider);
                providerFound = true;
                break;
            }
        }

        if (!providerFound) {
            mSettingsPersistenceList.add(PERSISTENCE_PREFERENCES_NME, new NmeMutablePreferencesSettingsProvider(mAppModule));
        }
    }
}
