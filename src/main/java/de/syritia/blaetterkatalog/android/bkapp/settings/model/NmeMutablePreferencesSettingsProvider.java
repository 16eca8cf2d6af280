/*
 * Uses the same pending-write and single-Editor scheme as the other mutable provider, but is bound
 * to the fixed SharedPreferences name "nmeAppPrefs", fetched once in the constructor. Because that
 * reference is final, update() has nothing to reload, and all reads and writes go to the same
 * store for this object's lifetime. putString and removeString apply immediately, and
 * mChangedEntries lets getAsString return a written value and re-write it while the store does not
 * yet show it.
 */
package de.syritia.blaetterkatalog.android.bkapp.settings.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

import java.util.HashMap;
import java.util.Map;

public class NmeMutablePreferencesSettingsProvider implements ISettingsProvider, ISettingsPersistence {
    private final static String NME_PREF_IDENTIFIER = "nmeAppPrefs";

    private final AppModule mAppModule;

    private final SharedPreferences mMutablePreferences;
    private SharedPreferences.Editor mCurrentEditor;

    private final Map<String, String> mChangedEntries = new HashMap<>();

    private final static String LOG_TAG = "NmeSettingsProvider";

    public NmeMutablePreferencesSettingsProvider(AppModule pAppModule) {
        mAppModule = pAppModule;
        // The context is dereferenced directly here, so construction requires a non-null app
        // context.
        mMutablePreferences = mAppModule.provideAppContext().getSharedPreferences(NME_PREF_IDENTIFIER, Context.MODE_PRIVATE);
    }
    /**
     * Does nothing, because the preferences reference is fixed at construction.
     */
    @Override
    public void update() {
    }

    @Override
    public void putString(String pKey, String pValue) {
        if(mMutablePreferences != null) {
            // The pending value is recorded first so reads can return it while the write is in
            // flight.
            mChangedEntries.put(pKey, pValue);

            SharedPreferences.Editor myEditor = fetchEditor();
            if(myEditor != null) {
                myEditor.putString(pKey, pValue);
                commit();
            } else {
                Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Editor can't be retrieved.");
            }
        } else {
            Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Preference instance is null.");
        }
    }

    @Override
    public void removeString(String pKey) {
        // The pending value is dropped unconditionally before the key is removed from the store.
        mChangedEntries.remove(pKey);

        if(mMutablePreferences != null) {
            SharedPreferences.Editor myEditor = fetchEditor();
            if(myEditor != null) {
                myEditor.remove(pKey);
                commit();
            } else {
                Log.e(LOG_TAG, "Can't remove: '" + pKey + "'. Editor can't be retrieved.");
            }
        } else {
            Log.e(LOG_TAG, "Can't remove: '" + pKey + "'. SharedPreference-Instance is null.");
        }
    }

    @Override
    public boolean hasSettingsKey(String pKey) {
        // A key counts as present if it is stored or still pending.
        return mMutablePreferences != null
                && (mMutablePreferences.contains(pKey) || mChangedEntries.containsKey(pKey));
    }

    @Override
    public String getAsString(String pKey) {
        return getAsString(pKey, null);
    }

    @Override
    public String getAsString(String pKey, String pDefaultValue) {
        String myResult = pDefaultValue;

        if(hasSettingsKey(pKey)) {
            String myExistingValue = mMutablePreferences.getString(pKey, pDefaultValue);
            // A stored value equal to the pending one confirms the write, so the pending entry is
            // discarded and the stored value returned; a null stored value never matches.
            if(mChangedEntries.containsKey(pKey) && myExistingValue != null && myExistingValue.equals(mChangedEntries.get(pKey))) {
                mChangedEntries.remove(pKey);
                myResult = mMutablePreferences.getString(pKey, pDefaultValue);
            } else if(mChangedEntries.containsKey(pKey)) {
                SharedPreferences.Editor myEditor = fetchEditor();
                if(myEditor != null) {
                    myEditor.putString(pKey, mChangedEntries.get(pKey));
                    commit();
                } else {
                    Log.e(LOG_TAG, "Can't persist: '" + pKey + "'. Editor can't be retrieved.");
                }

                myResult = mChangedEntries.get(pKey);
            } else {
                myResult = mMutablePreferences.getString(pKey, pDefaultValue);
            }
        }

        return myResult;
    }

    @Override
    public void commit() {
        SharedPreferences.Editor myEditor = fetchEditor();
        if(myEditor != null ) {
            // apply() is asynchronous and reports no failure.
            myEditor.apply();
        } else {
            Log.e(LOG_TAG, "Can't execute commit on Preferences: Editor can't be retrieved.");
        }
    }

    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor fetchEditor() {
        SharedPreferences.Editor myResult = null;

        if(mMutablePreferences != null) {
            if(mCurrentEditor == null) {
                // The Editor is created lazily and reused for every edit.
                mCurrentEditor = mMutablePreferences.edit();
            }

            myResult = mCurrentEditor;
        }

        return myResult;
    }
}
