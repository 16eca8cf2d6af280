/*
 * Keeps the app's localization state: it reads display languages, catalog languages and
 * per-catalog target groups from settings, picks a current one of each, translates keys through
 * per-language provider chains and builds the three selection fragments. The constructor loads the
 * lists before any selection is made, because every pick searches them. Picking a display language
 * calls getLocale, which can in turn pick the catalog language and then the target group. Each
 * language setter rebuilds the default Locale from both current languages, pushes it into the app
 * resources and persists the identifier through the settings module. Fragment closes are reported
 * to one shared Haxe callback object.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.controller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.IOnFragmentCloseListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.AbstractTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.AndroidTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.HxLanguageService;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.HxLocalizationTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.HxTranslationProvider;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.IDisplayLanguageListener;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.CatalogLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.DisplayLanguageFragment;
import de.syritia.blaetterkatalog.android.bkapp.localization.view.TargetGroupFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.haxe.android.gcm.ServerUtilities;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

/**
 * Lists and maps are filled in place by updateLocalizationData, and most lookups reload them when
 * the collection they search is empty. With no languages configured, each such lookup therefore
 * re-reads the settings.
 */
public class LocalizationModule implements ILocalizationModule {

    static final String LOG_TAG = LocalizationModule.class.getSimpleName();
    /**
     * Used to split the list-valued settings; each entry is then stripped of double quotes and
     * trimmed.
     */
    private final String PROPERTY_LIST_SEPARATOR = ",";

    /* DEPENDENCIES */
    private final AppModule mAppModule;
    private final ISettingsModule mSettingsModule;
    private final HxLanguageService mHxLanguageService;

    /**
     * Keyed by display-language identifier and holding that language's ordered provider list. It
     * is empty after construction and is built on the first translate call that finds it empty.
     */
    private final Map<String, List<AbstractTranslationProvider>> mTranslationProviders = new HashMap<String, List<AbstractTranslationProvider>>();
    /**
     * Duplicates are kept out by an equals check on register. setCurrentDisplayLanguage walks this
     * list with a for-each loop, so a listener must not register or unregister during its
     * callback, or the ArrayList iterator throws ConcurrentModificationException.
     */
    private final List<IDisplayLanguageListener> mDisplayLanguageListeners = new ArrayList<IDisplayLanguageListener>();
    private final List<CatalogLanguage> mCatalogLanguages = new ArrayList<CatalogLanguage>();
    private final List<DisplayLanguage> mDisplayLanguages = new ArrayList<DisplayLanguage>();
    /**
     * Keyed by catalog-language identifier; a catalog language without a ".targetgroup.list"
     * setting has no entry here.
     */
    private final Map<String, List<TargetGroup>> mTargetGroups = new HashMap<String, List<TargetGroup>>();

    /**
     * Holds the latest instance returned by the provider method. Close listeners compare against
     * it, and the setter closes it after a pick, so only the most recently provided fragment
     * reacts.
     */
    private DisplayLanguageFragment mCurrentDisplayLanguageFragment;
    private DisplayLanguage mCurrentDisplayLanguage;
    private CatalogLanguageFragment mCurrentCatalogLanguageFragment;
    private CatalogLanguage mCurrentCatalogLanguage;
    private TargetGroupFragment mCurrentTargetGroupFragment;
    private TargetGroup mCurrentTargetGroup;

    /**
     * Receives "onFragmentClose" through call0; while it is null, fragment closes are only dropped
     * or logged.
     */
    private HaxeObject mHxCallback;

    /**
     * Both dependencies are checked before any state is touched, because updateLocalizationData
     * and the selection steps read the settings module at once and may reach the app context. A
     * missing one ends construction with ModuleInitException.
     */
    public LocalizationModule(AppModule pAppModule, ISettingsModule pSettingsModule) throws ModuleInitException {

        // note the module-dependencies here
        if (pAppModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'AppModule'.");
        }
        if (pSettingsModule == null) {
            throw new ModuleInitException(LOG_TAG + " missing dependency: 'SettingsModule'.");
        }

        this.mAppModule = pAppModule;
        this.mSettingsModule = pSettingsModule;
        // Created here so it exists before any translation provider is built; the providers
        // receive it in setupTranslationProviderListForLanguage.
        this.mHxLanguageService = new HxLanguageService(this);

        // store localization entities
        this.updateLocalizationData();

        // current display lang
        this.updateCurrentDisplayLanguage();

        // current catalog lang
        this.updateCurrentCatalogLanguage();

        // update current target-group
        this.updateCurrentTargetGroup();
    }

    @Override
    public String translate(String pLanguageKey) {
        // With no provider holding the key, the result is null.
        return this.translate(pLanguageKey, null);
    }

    @Override
    public String translate(String pLanguageKey, String pDefaultValue) {

        // The default is returned unchanged when no display language can be resolved, even after
        // the lazy reselection below.
        String myTranslation = pDefaultValue;

        if (this.mCurrentDisplayLanguage == null) {
            this.updateCurrentDisplayLanguage();
        }

        if (this.mCurrentDisplayLanguage != null) {
            myTranslation = this.translate(pLanguageKey, pDefaultValue, mCurrentDisplayLanguage.getIdentifier());
        } else {
            Log.e(LOG_TAG, "Trying to get a translation while current display language is not initialized properly.");
        }

        return myTranslation;
    }

    /**
     * Gets its result in three steps: the identifier must match a known display language,
     * otherwise the default comes back untouched; the provider map is built on demand; then the
     * providers for that identifier are asked in list order and the first whose hasKey is true
     * supplies the value. For example, if both the Android and the settings-based provider know a
     * key, the Android value wins because it sits earlier in the list.
     */
    @Override
    public String translate(String pLanguageKey, String pDefaultValue, String pDisplayLanguageIdentifier) {

        DisplayLanguage displayLanguage = this.findDisplayLanguageByIdentifier(pDisplayLanguageIdentifier);

        if (displayLanguage != null) {

            // An empty map triggers the one-time build of provider lists for every display
            // language known at that moment.
            if (this.mTranslationProviders == null || this.mTranslationProviders.size() == 0) {
                this.setupTranslationMapping();
            }

            if (this.mTranslationProviders != null && this.mTranslationProviders.size() > 0) {

                List<AbstractTranslationProvider> myProviders = this.mTranslationProviders.get(pDisplayLanguageIdentifier);
                // An identifier with no list in the map yields the default.
                if (myProviders != null) {

                    for (AbstractTranslationProvider currentProvider : myProviders) {

                        if (currentProvider != null && currentProvider.hasKey(pLanguageKey)) {
                            // The parameter doubles as the result variable, so the found
                            // translation replaces the default.
                            pDefaultValue = currentProvider.getTranslation(pLanguageKey);
                            break;
                        }
                    }
                }
            }
        }

        return pDefaultValue;
    }

    @Override
    public DisplayLanguageFragment provideDisplayLanguageFragment() {
        return provideDisplayLanguageFragment(false);
    }
    
    /**
     * Each call creates a new fragment and replaces the remembered one, so an older fragment's
     * close listener no longer matches and stops notifying Haxe.
     */
    @Override
    public DisplayLanguageFragment provideDisplayLanguageFragment(boolean asWizardFragment) {
    	
        this.mCurrentDisplayLanguageFragment = new DisplayLanguageFragment();

        Bundle args = this.provideDisplayLanguageFragmentArguments();
        // The wizard flag travels in the arguments bundle; setCurrentDisplayLanguage later checks
        // isWizardFragment to leave wizard fragments open after a pick.
        args.putBoolean("argLocDispLangFragIsWizard", asWizardFragment);
        this.mCurrentDisplayLanguageFragment.setArguments(args);

        // The title below is translated at creation time, so it does not follow a later
        // display-language change.
        this.mCurrentDisplayLanguageFragment.setFragmentTag("locFragmentDisplayLang");

        // title is set by identifier via translation service
        this.mCurrentDisplayLanguageFragment.setFragmentTitle(this.translate("localization.fragment.displaylanguage.title", "Sprachauswahl"));

        this.mCurrentDisplayLanguageFragment.registerOnFragmentCloseListener(new IOnFragmentCloseListener() {

            @Override
            public void onFragmentClose(Fragment closingFragment) {
                // The identity check filters out closes from fragments that are no longer the
                // current one.
                if (closingFragment == mCurrentDisplayLanguageFragment) {
                    if (mHxCallback != null) {
                        mHxCallback.call0("onFragmentClose");
                    }
                }
            }
        });

        return this.mCurrentDisplayLanguageFragment;
    }

    @Override
    public CatalogLanguageFragment provideCatalogLanguageFragment() {
    	return provideCatalogLanguageFragment(false);
    }
    
    /**
     * Same construction as the display-language fragment, with its own wizard key, tag and default
     * title.
     */
    @Override
    public CatalogLanguageFragment provideCatalogLanguageFragment(boolean asWizardFragment) {
    	
        this.mCurrentCatalogLanguageFragment = new CatalogLanguageFragment();

        Bundle args = this.provideCatalogLanguageFragmentArguments();
        args.putBoolean("argLocCatLangFragIsWizard", asWizardFragment);
        this.mCurrentCatalogLanguageFragment.setArguments(args);

        this.mCurrentCatalogLanguageFragment.setFragmentTag("locFragmentCatalogLang");

        // title is set by identifier via translation service
        this.mCurrentCatalogLanguageFragment.setFragmentTitle(this.translate("localization.fragment.cataloglanguage.title", "Länderauswahl"));

        this.mCurrentCatalogLanguageFragment.registerOnFragmentCloseListener(new IOnFragmentCloseListener() {

            @Override
            public void onFragmentClose(Fragment closingFragment) {
                // Only the remembered catalog fragment forwards its close to the Haxe callback.
                if (closingFragment == mCurrentCatalogLanguageFragment) {
                    if (mHxCallback != null) {
                        mHxCallback.call0("onFragmentClose");
                    }
                }
            }
        });

        return this.mCurrentCatalogLanguageFragment;
    }

    @Override
    public TargetGroupFragment provideTargetGroupFragment() {
    	return provideTargetGroupFragment(false);
    }
    
    /**
     * Same construction as the other two fragments, except that its close notification reaches
     * Haxe after a delay.
     */
    @Override
    public TargetGroupFragment provideTargetGroupFragment(boolean asWizardFragment) {
    	
        this.mCurrentTargetGroupFragment = new TargetGroupFragment();
        
        Bundle args = this.provideTargetGroupFragmentArguments();
        args.putBoolean("argLocTrgtGrpFragIsWizard", asWizardFragment);
        this.mCurrentTargetGroupFragment.setArguments(args);
        
        this.mCurrentTargetGroupFragment.setFragmentTag("locFragmentTrgtGrp");

        // title is set by identifier via translation service
        this.mCurrentTargetGroupFragment.setFragmentTitle(this.translate("localization.fragment.targetgroup.title", "Zielgruppenauswahl"));

        this.mCurrentTargetGroupFragment.registerOnFragmentCloseListener(new IOnFragmentCloseListener() {

            @Override
            public void onFragmentClose(Fragment closingFragment) {
                if (closingFragment == mCurrentTargetGroupFragment) {
                    if (mHxCallback != null) {

                        Log.d(LOG_TAG, "targetGroup fragment close -> Calling mHxCallback");

                        // notify hx with a delay of 550 ms after the fragment was closed
                        Handler delayedCallbackHandler = new Handler();
                        // The no-argument Handler binds to the looper of the thread running
                        // onFragmentClose, which therefore needs one. postDelayed runs the call
                        // 550 ms later, and the callback field is read at that moment, not when
                        // the runnable is posted.
                        delayedCallbackHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mHxCallback.call0("onFragmentClose");
                            }
                        }, 550);
                    } else {
                        Log.d(LOG_TAG, "targetGroup fragment close - NO callback found");
                    }
                }
            }
        });

        return this.mCurrentTargetGroupFragment;
    }

    @Override
    public void registerDisplayLanguageListener(IDisplayLanguageListener pDisplayLanguageListener) {
        // Registering the same listener twice, as judged by equals, leaves one entry.
        if (!this.mDisplayLanguageListeners.contains(pDisplayLanguageListener)) {
            this.mDisplayLanguageListeners.add(pDisplayLanguageListener);
        }
    }

    @Override
    public void unregisterDisplayLanguageListener(IDisplayLanguageListener pDisplayLanguageListener) {
        // Removing a listener that is not registered does nothing.
        if (this.mDisplayLanguageListeners.contains(pDisplayLanguageListener)) {
            this.mDisplayLanguageListeners.remove(pDisplayLanguageListener);
        }
    }

    @Override
    public String getExternalIdentifier() {

        // These lazy updates can go through the setters, which change the default Locale and write
        // settings as a side effect.
        if (this.mCurrentDisplayLanguage == null) {
            this.updateCurrentDisplayLanguage();
        }
        if (this.mCurrentCatalogLanguage == null) {
            this.updateCurrentCatalogLanguage();
        }

        // Assumes a display language can be resolved after the lazy updates above. With display
        // "de" and catalog "AT" the result is "de_AT". No catalog language or a null catalog
        // identifier leaves just "de".
        String externalIdentifier = this.mCurrentDisplayLanguage.getIdentifier();

        if (externalIdentifier != null && this.mCurrentCatalogLanguage != null && this.mCurrentCatalogLanguage.getIdentifier() != null) {
            externalIdentifier += "_" + this.mCurrentCatalogLanguage.getIdentifier();
        }

        return externalIdentifier;
    }

    @Override
    public HaxeObject getHxCallback() {
        return this.mHxCallback;
    }

    /**
     * Fragments already handed out read this field when they close, so replacing it redirects
     * their notifications too.
     */
    @Override
    public void setHxCallback(HaxeObject pHxCallback) {
        this.mHxCallback = pHxCallback;
    }

    @Override
    public Bundle provideDisplayLanguageFragmentArguments() {
        // A fresh bundle on each call keeps one fragment's wizard flag out of another fragment's
        // arguments.
        return new Bundle();
    }

    public Bundle provideCatalogLanguageFragmentArguments() {
        return new Bundle();
    }

    @Override
    public Bundle provideTargetGroupFragmentArguments() {
        return new Bundle();
    }

    @Override
    public CatalogLanguage getCurrentCatalogLanguage() {
        return this.mCurrentCatalogLanguage;
    }

    /**
     * Returns false for null or for a language with the same identifier as the current one.
     * Otherwise it stores the language before calling getLocale, so the new Locale is built from
     * it; with display "de" and new catalog "CH" the result is de_CH. Target groups depend on the
     * catalog, so the current group is chosen again. Display-language listeners are not notified
     * here.
     */
    @Override
    public boolean setCurrentCatalogLanguage(CatalogLanguage pNewCatalogLanguage) {

        boolean myResult = false;

        if (pNewCatalogLanguage != null && (this.mCurrentCatalogLanguage == null || !pNewCatalogLanguage.getIdentifier().equals(this.mCurrentCatalogLanguage.getIdentifier()))) {

            Resources res = this.mAppModule.provideAppContext().getResources();
            Configuration configObj = res.getConfiguration();

            // set current catalog-language
            this.mCurrentCatalogLanguage = pNewCatalogLanguage;

            // locale affects catalog and display language
            Locale newLocale = this.getLocale();
            // Locale.setDefault changes the default for the whole process, not only for this
            // module's resources.
            Locale.setDefault(newLocale);
            // updateConfiguration below applies this locale to the app resources, so later
            // resource lookups resolve against the new language and country.
            configObj.locale = newLocale;

            // and also update the android app's resources
            res.updateConfiguration(configObj, res.getDisplayMetrics());

            // also update settings
            this.mSettingsModule.putString(LOCALIZATION_SETTING_CATALOGLANG_IDENTIFIER, this.mCurrentCatalogLanguage.getIdentifier(), ISettingsModule.PERSISTENCE_PREFERENCES_NME);

            // update current target-group
            this.updateCurrentTargetGroup();

            // if current fragment is not a wizard fragment and "isAdded" then closed it
            if (this.mCurrentCatalogLanguageFragment != null && this.mCurrentCatalogLanguageFragment.isAdded() && !this.mCurrentCatalogLanguageFragment.isWizardFragment()){
                // Closes the standalone selection fragment once a choice is made; wizard fragments
                // stay on screen.
                this.mCurrentCatalogLanguageFragment.removeFromParent(true);
            }

            myResult = true;
        }

        return myResult;
    }

    @Override
    public List<CatalogLanguage> provideCatalogLanguages() {
        // This is the live internal list, cleared and refilled in place by updateLocalizationData,
        // so callers see reloads.
        return this.mCatalogLanguages;
    }

    /**
     * Reloads the data when the list is empty. A null or empty identifier gives null. Matching is
     * exact and case-sensitive, and the first match wins when identifiers repeat.
     */
    @Override
    public CatalogLanguage findCatalogLanguageByIdentifier(String identifier) {

        if (this.mCatalogLanguages.size() == 0) {
            this.updateLocalizationData();
        }

        CatalogLanguage result = null;

        if (identifier != null && !identifier.isEmpty()) {

            for (CatalogLanguage currentCatalogLanguage : this.mCatalogLanguages) {
                if (currentCatalogLanguage.getIdentifier().equals(identifier)) {
                    result = currentCatalogLanguage;
                    break;
                }
            }
        }

        return result;

    }

    /**
     * Unlike the identifier lookup, this one does no lazy reload; entries with a null name cannot
     * match.
     */
    @Override
    public CatalogLanguage findCatalogLanguageByName(String pName) {
    	
    	CatalogLanguage result = null;
    	
    	if (pName != null) {
    		
    		for (CatalogLanguage language : this.mCatalogLanguages) {
    			
    			if (pName.equals(language.getName())) {
    				result = language;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }

    @Override
    public DisplayLanguage getCurrentDisplayLanguage() {
        return this.mCurrentDisplayLanguage;
    }

    /**
     * Returns false for null or for an unchanged identifier. Otherwise the steps run in this
     * order: store the language, rebuild and apply the Locale, persist the identifier, notify
     * listeners, close a non-wizard fragment, then update GCM registration. Listeners run after
     * the field is set, so translate calls made from them already use the new language.
     */
    @Override
    public boolean setCurrentDisplayLanguage(DisplayLanguage pNewDisplayLanguage) {

        boolean myResult = false;

        // if particular display-language is not already current display-language
        if (pNewDisplayLanguage != null && (this.mCurrentDisplayLanguage == null || !pNewDisplayLanguage.getIdentifier().equals(this.mCurrentDisplayLanguage.getIdentifier()))) {

            Resources res = this.mAppModule.provideAppContext().getResources();
            Configuration configObj = res.getConfiguration();

            // Kept so that GCM unregistration can use the identifier the device was registered
            // under.
            DisplayLanguage myOldDisplayLanguage = this.mCurrentDisplayLanguage;

            // set current display-language
            this.mCurrentDisplayLanguage = pNewDisplayLanguage;

            // locale affects catalog and display language
            Locale newLocale = this.getLocale();
            Locale.setDefault(newLocale);
            configObj.locale = newLocale;

            // and also update the android app's resources
            res.updateConfiguration(configObj, res.getDisplayMetrics());

            // also update settings
            this.mSettingsModule.putString(LOCALIZATION_SETTING_DISPLAYLANG_IDENTIFIER, this.mCurrentDisplayLanguage.getIdentifier(), ISettingsModule.PERSISTENCE_PREFERENCES_NME);

            // notify listeners about changed language
            if (this.mDisplayLanguageListeners != null) {
                for (IDisplayLanguageListener curListener : this.mDisplayLanguageListeners) {
                    curListener.onDisplayLanguageChanged(this.mCurrentDisplayLanguage);
                }
            }

            // if current fragment is not a wizard fragment and "isAdded" then closed it
            if (this.mCurrentDisplayLanguageFragment != null && this.mCurrentDisplayLanguageFragment.isAdded() && !this.mCurrentDisplayLanguageFragment.isWizardFragment()){
                this.mCurrentDisplayLanguageFragment.removeFromParent(true);
            }

            // Boolean.parseBoolean is true only for "true", ignoring case; a missing setting falls
            // back to "false".
            boolean isGcmFeatureEnabled = Boolean.parseBoolean(this.mSettingsModule.getSetting("feature.gcm", "false"));

            // GCM registration is tied to the display-language, so re-register on language change
            if (isGcmFeatureEnabled && this.mAppModule != null && this.mAppModule.provideAppContext() instanceof GameActivity) {

                // Without a stored device token, no GCM work is done for this change.
                final String myDeviceToken = this.mSettingsModule.getSetting("deviceToken", null);

                if (myDeviceToken != null) {

                    if (GCMRegistrar.isRegistered(this.mAppModule.provideAppContext())) {
                        // A null old language means this is the first selection, so there is
                        // nothing to unregister and only registration below runs.
                        if (myOldDisplayLanguage != null) {

                            Log.d(LOG_TAG, "Display language has changed and GCM was already registered => reRegistering.");
                            final DisplayLanguage myFinalOldDisplayLanguage = myOldDisplayLanguage;

                            // run explicitly in UI-thread
                            ((GameActivity) this.mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted before the registration runnable; both go to the UI
                                    // thread in posting order, so the old identifier is
                                    // unregistered first.
                                    ServerUtilities.unregister(mAppModule.provideAppContext(), myDeviceToken, myFinalOldDisplayLanguage.getIdentifier());
                                }
                            });
                        }

                        // run explicitly in UI-thread
                        ((GameActivity) this.mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The current display language is read when the runnable executes,
                                // not when it is posted.
                                ServerUtilities.register(mAppModule.provideAppContext(), myDeviceToken, mCurrentDisplayLanguage.getIdentifier());
                            }
                        });

                    } else {

                        // When GCM is not yet registered, full registration starts only if this
                        // preference equals "true", ignoring case.
                        String myGcmEnabled = mSettingsModule.getSetting("pref.gcm.enabled", "false");

                        if (myGcmEnabled.equalsIgnoreCase("true")) {

                            Log.d(LOG_TAG, "Display language was set and GCM not yet registered => registering.");

                            // run explicitly in UI-thread
                            ((GameActivity) this.mAppModule.provideAppContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((GameActivity) mAppModule.provideAppContext()).registerGCM();
                                }
                            });

                        } else {
                            Log.i(LOG_TAG, "Language has changed but GCM is deactivated => not registering");
                        }
                    }
                }
            }

            myResult = true;
        }

        return myResult;
    }

    @Override
    public List<DisplayLanguage> provideDisplayLanguages() {
        return this.mDisplayLanguages;
    }

    @Override
    public DisplayLanguage findDisplayLanguageByIdentifier(String identifier) {

        // Mirrors the catalog lookup, but it calls equals on the argument, so a stored language
        // with a null identifier is simply skipped.
        if (this.mDisplayLanguages.size() == 0) {
            this.updateLocalizationData();
        }

        DisplayLanguage result = null;

        if (identifier != null && !identifier.isEmpty()) {

            for (DisplayLanguage currentDisplayLanguage : this.mDisplayLanguages) {
                if (identifier.equals(currentDisplayLanguage.getIdentifier())) {
                    result = currentDisplayLanguage;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * No lazy reload here; the first language whose name equals pName is returned.
     */
    @Override
    public DisplayLanguage findDisplayLanguageByName(String pName) {
    	
    	DisplayLanguage result = null;
    	
    	if (pName != null) {
    		
    		for (DisplayLanguage language : this.mDisplayLanguages) {
    			
    			if (pName.equals(language.getName())) {
    				result = language;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }

    @Override
    public TargetGroup getCurrentTargetGroup() {
        return this.mCurrentTargetGroup;
    }

    /**
     * Accepts the group only if it is in the current catalog language's list, compared by equals.
     * There is no same-group check, so setting the current group again persists it again, returns
     * true and closes a non-wizard fragment.
     */
    @Override
    public boolean setCurrentTargetGroup(TargetGroup pTargetGroup) {

        boolean myResult = false;

        if (this.catalogLanguageHasTargetGroup(this.mCurrentCatalogLanguage, pTargetGroup)) {

            this.mCurrentTargetGroup = pTargetGroup;

            this.mSettingsModule.putString(LOCALIZATION_SETTING_TARGETGROUP_IDENTIFIER, this.mCurrentTargetGroup.getIdentifier(), ISettingsModule.PERSISTENCE_PREFERENCES_NME);

            myResult = true;

            // if current fragment is not a wizard fragment and isAdded then removeFromParent
            if (this.mCurrentTargetGroupFragment != null && this.mCurrentTargetGroupFragment.isAdded() && !this.mCurrentTargetGroupFragment.isWizardFragment()){
            	this.mCurrentTargetGroupFragment.removeFromParent(true);
            }
        }

        return myResult;
    }

    @Override
    public Map<String, List<TargetGroup>> provideTargetGroups() {

        // The reload replaces languages as well as groups, since updateLocalizationData clears all
        // three collections.
        if (this.mTargetGroups == null || this.mTargetGroups.size() == 0) {
            this.updateLocalizationData();
        }

        return this.mTargetGroups;
    }

    /**
     * Returns null unless both a display and a catalog language are current, and also when the
     * current catalog has no group entry.
     */
    @Override
    public List<TargetGroup> provideCurrentTargetGroups() {

    	if (this.mTargetGroups == null || this.mTargetGroups.size() == 0) {
            this.updateLocalizationData();
        }

        List<TargetGroup> result = null;

        if (this.mCurrentDisplayLanguage != null && this.mCurrentCatalogLanguage != null && this.mTargetGroups != null) {
            result = this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier());
        }

        return result;
    }

    /**
     * Both identifiers must be non-empty; the group is searched only in the given catalog's list,
     * and the first exact match wins.
     */
    @Override
    public TargetGroup findTargetGroupByIdentifier(String pCatalogLanguageIdentifier, String pIdentifier) {

        if (this.mTargetGroups.size() == 0) {
            this.updateLocalizationData();
        }

        TargetGroup result = null;

        if (pCatalogLanguageIdentifier != null && !pCatalogLanguageIdentifier.isEmpty() && pIdentifier != null && !pIdentifier.isEmpty()) {

            List<TargetGroup> targetGroups = this.mTargetGroups.get(pCatalogLanguageIdentifier);
            if (targetGroups != null) {
                for (TargetGroup currentTargetGroup : targetGroups) {
                    if (currentTargetGroup.getIdentifier().equals(pIdentifier)) {
                        result = currentTargetGroup;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Searches only the current catalog language's groups, matching on name.
     */
    @Override
    public TargetGroup findTargetGroupByName(String pName) {
    	
    	TargetGroup myResult = null;
    	
    	if (pName != null && this.mTargetGroups != null && this.mCurrentCatalogLanguage != null && this.mTargetGroups.containsKey(this.mCurrentCatalogLanguage.getIdentifier())) {
    		
    		for (TargetGroup myCurrent : this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier())) {
    			
    			if (pName.equals(myCurrent.getName())) {
    				myResult = myCurrent;
    				break;
    			}
    		}
    	}
    	
    	return myResult;
    }

    /**
     * With display "de" and catalog "AT" the result is de_AT; with only display "de" it is plain
     * "de"; with no display language it is null. The lazy updates can recurse through the setters
     * back into this method, and that ends because each setter stores its field before calling
     * here.
     */
    @Override
    public Locale getLocale() {

        Locale result = null;

        if (this.mCurrentDisplayLanguage == null) {
            this.updateCurrentDisplayLanguage();
        }

        if (this.mCurrentCatalogLanguage == null) {
            this.updateCurrentCatalogLanguage();
        }

        if (this.mCurrentDisplayLanguage != null && this.mCurrentCatalogLanguage != null) {
            result = new Locale(this.mCurrentDisplayLanguage.getIdentifier(), this.mCurrentCatalogLanguage.getIdentifier());
        } else if (this.mCurrentDisplayLanguage != null) {
            result = new Locale(this.mCurrentDisplayLanguage.getIdentifier());
        }

        return result;
    }

    /**
     * Finds the current catalog's group whose configured group id equals pGroupId and makes it
     * current. For catalog "DE" and group "pro" the setting read is
     * "language.catalog.DE.targetgroup.pro.groupId". The first match wins; with no match the
     * current group stays as it was.
     */
    @Override
    public void updateTargetgroupByGroupId(String pGroupId) {
    	
    	if (this.mCurrentCatalogLanguage == null) {
    		this.updateCurrentCatalogLanguage();
    	}
    	
    	if (this.mTargetGroups != null && this.mCurrentCatalogLanguage != null) {
    		
    		Log.i(LOG_TAG, "Updating target-group from group-id: " + pGroupId);
    		
    		List<TargetGroup> myActiveGroups = this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier());
    		
    		if (myActiveGroups != null) {
    			
    			for (TargetGroup myTargetGroup : myActiveGroups) {
    				
    				String myGroupId = this.mSettingsModule.getSetting("language.catalog." + this.mCurrentCatalogLanguage.getIdentifier() + ".targetgroup." + myTargetGroup.getIdentifier() + ".groupId");
    				Log.d(LOG_TAG, "Fetched groupId from settings: " + myGroupId);
    				
    				if (myGroupId != null && myGroupId.equals(pGroupId)) {
    					
    					boolean myResult = this.setCurrentTargetGroup(myTargetGroup);
    					Log.i(LOG_TAG, "Setting target-group to: " + myTargetGroup.getIdentifier() + " with result: " + myResult);
    					break;
    				}
    			}
    		}
    	}
    }

    /**
     * Rebuilds all three collections from settings. The newer "language.gui.list" and
     * "language.catalog.list" keys are read first, and the legacy "language.list" is read only
     * when the newer display list is missing. Duplicate identifiers are not removed, and lookups
     * return the first of them.
     */
    private void updateLocalizationData() {

        this.mCatalogLanguages.clear();
        this.mDisplayLanguages.clear();
        this.mTargetGroups.clear();

        // most new configuration
        String displayLanguageIdList = this.mSettingsModule.getSetting("language.gui.list");
        if (displayLanguageIdList != null) {

            String[] languageIds = displayLanguageIdList.split(this.PROPERTY_LIST_SEPARATOR);

            for (String languageId : languageIds) {

                // A setting such as "\"de\", \"en\"" becomes the identifiers "de" and "en".
                languageId = languageId.replace("\"", "").trim();
                this.mDisplayLanguages.add(new DisplayLanguage(languageId, this.mSettingsModule.getSetting("language.gui." + languageId + ".name", null)));
            }
        }

        String catalogLanguageIdList = this.mSettingsModule.getSetting("language.catalog.list");
        if (catalogLanguageIdList != null) {

            String[] catalogIds = catalogLanguageIdList.split(this.PROPERTY_LIST_SEPARATOR);

            for (String catalogId : catalogIds) {

                catalogId = catalogId.replace("\"", "").trim();
                this.mCatalogLanguages.add(new CatalogLanguage(catalogId, this.mSettingsModule.getSetting("language.catalog." + catalogId + ".name", null)));
            }
        }

        // fall back to the old config settings, only if no display languages were configured
        if (displayLanguageIdList == null) {
            displayLanguageIdList = this.mSettingsModule.getSetting("language.list");
            if (displayLanguageIdList != null) {

                String[] languageIds = displayLanguageIdList.split(this.PROPERTY_LIST_SEPARATOR);

                for (String languageId : languageIds) {

                    languageId = languageId.replace("\"", "").trim();

                    // A legacy entry "de_AT" adds display language "de" and catalog language "AT",
                    // both named from "language.de_AT.name". Only the first two parts of the split
                    // are used, and entries without an underscore add a display language only.
                    if (languageId.contains("_")) {
                        String[] mySplit = languageId.split("_");
                        String language = mySplit[0];
                        String country = mySplit[1];
                        this.mDisplayLanguages.add(new DisplayLanguage(language, this.mSettingsModule.getSetting("language." + languageId + ".name")));
                        this.mCatalogLanguages.add(new CatalogLanguage(country, this.mSettingsModule.getSetting("language." + languageId + ".name")));
                    } else {
                        this.mDisplayLanguages.add(new DisplayLanguage(languageId, this.mSettingsModule.getSetting("language." + languageId + ".name")));
                    }
                }
            }
        }

        // Runs after both the newer and the legacy parsing, so catalog languages from either
        // source get their target groups.
        if (this.mCatalogLanguages.size() > 0) {

            for (CatalogLanguage catalogLanguage : this.mCatalogLanguages) {

                String myTargetGroups = this.mSettingsModule.getSetting("language.catalog." + catalogLanguage.getIdentifier() + ".targetgroup.list");

                if (myTargetGroups != null) {

                    String[] myTargetGroupIdentifiers = myTargetGroups.split(PROPERTY_LIST_SEPARATOR);

                    // parse target-groups
                    List<TargetGroup> myParsedTargetGroups = new ArrayList<TargetGroup>();

                    for (String targetGroupIdentifier : myTargetGroupIdentifiers) {

                        targetGroupIdentifier = targetGroupIdentifier.replace("\"", "").trim();

                        String targetGroupName = this.mSettingsModule.getSetting("language.catalog." + catalogLanguage.getIdentifier() + ".targetgroup." + targetGroupIdentifier + ".name");

                        myParsedTargetGroups.add(new TargetGroup(targetGroupIdentifier, targetGroupName));
                    }

                    this.mTargetGroups.put(catalogLanguage.getIdentifier(), myParsedTargetGroups);
                }
            }
        }
    }

    /**
     * Tries the stored identifier, then the system language, then the first configured language.
     * With none found, it clears the field and removes the stored setting. The setter is called
     * only when the identifier differs, so an unchanged language does not redo locale or GCM work.
     */
    private void updateCurrentDisplayLanguage() {

        // first try config or default to system locale ...
        DisplayLanguage myDisplayLanguage = this.findDisplayLanguageByIdentifier(this.mSettingsModule.getSetting(LOCALIZATION_SETTING_DISPLAYLANG_IDENTIFIER));
        if (myDisplayLanguage == null) {
            myDisplayLanguage = this.findDisplayLanguageByIdentifier(Locale.getDefault().getLanguage());
        }

        // take first lang in list
        if (myDisplayLanguage == null && this.mDisplayLanguages.size() > 0) {
            myDisplayLanguage = this.mDisplayLanguages.get(0);
        }

        if (myDisplayLanguage == null) {
            this.mCurrentDisplayLanguage = null;
            this.mSettingsModule.removeString(LOCALIZATION_SETTING_DISPLAYLANG_IDENTIFIER, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        } else if (this.mCurrentDisplayLanguage == null || !myDisplayLanguage.getIdentifier().equals(this.mCurrentDisplayLanguage.getIdentifier())) {
            this.setCurrentDisplayLanguage(myDisplayLanguage);
        }
    }

    /**
     * Same fallback chain as the display language, but the system fallback uses the default
     * Locale's country, such as "AT" from de_AT.
     */
    private void updateCurrentCatalogLanguage() {

        // first try config or default to system locale ...
        CatalogLanguage myCatalogLanguage = this.findCatalogLanguageByIdentifier(this.mSettingsModule.getSetting(LOCALIZATION_SETTING_CATALOGLANG_IDENTIFIER));
        if (myCatalogLanguage == null) {
            myCatalogLanguage = this.findCatalogLanguageByIdentifier(Locale.getDefault().getCountry());
        }

        // take first lang in list
        if (myCatalogLanguage == null && this.mCatalogLanguages.size() > 0) {
            myCatalogLanguage = this.mCatalogLanguages.get(0);
        }

        if (myCatalogLanguage == null) {
            this.mCurrentCatalogLanguage = null;
            this.mSettingsModule.removeString(LOCALIZATION_SETTING_CATALOGLANG_IDENTIFIER, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        } else if (this.mCurrentCatalogLanguage == null || !myCatalogLanguage.getIdentifier().equals(this.mCurrentCatalogLanguage.getIdentifier())) {
            this.setCurrentCatalogLanguage(myCatalogLanguage);
        }
    }

    /**
     * Prefers the stored group identifier when it exists in the current catalog's list, otherwise
     * takes that catalog's first group. After a catalog change, a stored identifier from the old
     * catalog survives only if the new catalog has a group with the same identifier. The result is
     * persisted, or the setting is removed when no group exists.
     */
    private void updateCurrentTargetGroup() {

    	if (this.mCurrentCatalogLanguage == null) {
    		this.updateCurrentCatalogLanguage();
    	}
    	
        TargetGroup myCurrentGroup = null;

        if (this.mCurrentCatalogLanguage != null) {

            myCurrentGroup = this.findTargetGroupByIdentifier(this.mCurrentCatalogLanguage.getIdentifier(), this.mSettingsModule.getSetting(LOCALIZATION_SETTING_TARGETGROUP_IDENTIFIER));

            if (myCurrentGroup == null) {
                if (this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier()) != null && this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier()).size() > 0) {
                    myCurrentGroup = this.mTargetGroups.get(this.mCurrentCatalogLanguage.getIdentifier()).get(0);
                }
            }
        }

        this.mCurrentTargetGroup = myCurrentGroup;

        if (this.mCurrentTargetGroup != null) {
            this.mSettingsModule.putString(LOCALIZATION_SETTING_TARGETGROUP_IDENTIFIER, this.mCurrentTargetGroup.getIdentifier(), ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        } else {
            this.mSettingsModule.removeString(LOCALIZATION_SETTING_TARGETGROUP_IDENTIFIER, ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        }
    }

    /**
     * Builds one provider list per display language. If the display list is changed while being
     * iterated, the exception is logged and the map may be left partly filled; an empty map is
     * rebuilt on the next translate call.
     */
    private void setupTranslationMapping() {

        try {

            this.mTranslationProviders.clear();

            for (DisplayLanguage currentDisplayLanguage : this.mDisplayLanguages) {
                this.mTranslationProviders.put(currentDisplayLanguage.getIdentifier(), this.setupTranslationProviderListForLanguage(currentDisplayLanguage.getIdentifier()));
            }

        } catch (ConcurrentModificationException e) {
            
            Log.e(LOG_TAG, "Unable to setup translation-mapping because of concurrent modification: '" + e.getMessage() + "'.");
        }
    }

    /**
     * Order decides precedence in translate, where the first provider reporting the key wins: the
     * Haxe localization provider first, then Android resources, then the settings-based provider.
     */
    private List<AbstractTranslationProvider> setupTranslationProviderListForLanguage(String pLanguageIdentifier) {

        List<AbstractTranslationProvider> providers = new ArrayList<AbstractTranslationProvider>();

        providers.add(new HxLocalizationTranslationProvider(pLanguageIdentifier, mAppModule, mHxLanguageService));

        // add provider for android resources
        providers.add(new AndroidTranslationProvider(pLanguageIdentifier, mAppModule));

        // settings based provider, asked last
        providers.add(new HxTranslationProvider(pLanguageIdentifier, mAppModule, mSettingsModule, mHxLanguageService));

        return providers;
    }

    /**
     * True only when the catalog has a group list in the map and that list contains the group by
     * equals; any null argument gives false.
     */
    private boolean catalogLanguageHasTargetGroup(CatalogLanguage pCatalogLanguage, TargetGroup pTargetGroup) {

        boolean result = false;

        if (pCatalogLanguage != null && pTargetGroup != null && this.mTargetGroups != null && this.mTargetGroups.containsKey(pCatalogLanguage.getIdentifier())) {

            List<TargetGroup> targetGroups = this.mTargetGroups.get(pCatalogLanguage.getIdentifier());
            if (targetGroups != null && targetGroups.contains(pTargetGroup)) {
                result = true;
            }
        }

        return result;
    }
}
