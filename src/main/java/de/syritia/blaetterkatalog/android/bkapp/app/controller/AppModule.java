/*
 * Service locator that builds the app's feature modules and hands them out through provide
 * methods, along with a storage path, one shared HxCompatCryption and new webview fragments. init
 * builds the modules in dependency order: settings, localization, wizard, login, feedback, ad,
 * article view. Each module is built in its own try, so a ModuleInitException leaves only that
 * module null, and later modules receive that null as a dependency. Each provide method first
 * calls ensureModuleInitialized, where a null module triggers deInit and a full init that replaces
 * every other module with a new instance. The most recently constructed instance is kept in a
 * static field for getInstance.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.controller;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.ad.controller.AdModule;
import de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKWebviewFragment;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.ArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.IArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.FeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.IFeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.haxe.model.HxCompatCryption;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.LocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.LoginModule;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.ShelfmanagerLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.SettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.WizardModule;

import java.io.File;
import java.io.IOException;

public class AppModule {

    final static String LOG_TAG = "AppModule";

    /**
     * Source of the active activity, the package name and the external files directory.
     */
    protected final BKApplication application;

    /**
     * Assigned in the constructor, so getInstance returns whichever AppModule was built last, and
     * null before any exists.
     */
    private static AppModule mInstance;

    /**
     * Created once per AppModule; deInit does not clear it, so it outlives module rebuilds.
     */
    private final HxCompatCryption mHxCompatCryption;

    // Modules:
    private ISettingsModule mSettingsModule;
    // Needs localizationModule
    private IWizardModule mWizardModule;
    // Needs settingsModule, localizationModule.
    private ILoginModule mLoginModule;
    // Needs localizationModule
    private IFeedbackModule mFeedbackModule;
    // Needs settingsModule
    private ILocalizationModule mLocalizationModule;
    // Needs settingsModule, localizationModule, loginModule
    private IAdModule mAdModule;
    // articleview Module
    private IArticleViewModule mArticleViewModule;

    /**
     * Keeps repeated init calls from rebuilding the modules; only deInit resets it.
     */
    private boolean isInitialized;

    public AppModule(BKApplication pApplication) {
        application = pApplication;
        isInitialized = false;
        mInstance = this;
        mHxCompatCryption = new HxCompatCryption();
    }

    public void init() {
        if (!isInitialized) {
            // Jedes Modul wird in einem eigenen try-catch erzeugt, damit ein fehlgeschlagenes
            // Modul die Erzeugung der übrigen Module nicht verhindert.
            try {
                // Built first because localization, login and ad take it as a constructor
                // argument.
                mSettingsModule = new SettingsModule(this);
            } catch (ModuleInitException e) {
                mSettingsModule = null;
            }
            try {
                mLocalizationModule = new LocalizationModule(this, mSettingsModule);
            } catch (ModuleInitException e) {
                mLocalizationModule = null;
            }
            try {
                mWizardModule = new WizardModule(this, mLocalizationModule);
            } catch (ModuleInitException e) {
                mWizardModule = null;
            }
            try {
                // Cleared up front, so when settings failed no login module is built and the field
                // stays null.
                mLoginModule = null;
                if (mSettingsModule != null) {
                    // parseBoolean accepts only "true" in any letter case to select the
                    // shelf-manager handler; a missing setting defaults to "false", and any other
                    // value selects the Bkbo handler.
                    if (Boolean.parseBoolean(mSettingsModule.getSetting("feature.login.mode.shelfmanager", "false"))) {
                        mLoginModule = new LoginModule(this, mSettingsModule, mLocalizationModule, new ShelfmanagerLoginHandler(mSettingsModule));
                    } else {
                        mLoginModule = new LoginModule(this, mSettingsModule, mLocalizationModule, new BkboLoginHandler(mSettingsModule, mLocalizationModule));
                    }
                }
            } catch (ModuleInitException e) {
                mLoginModule = null;
            }
            try {
                mFeedbackModule = new FeedbackModule(this, mLocalizationModule);
            } catch (ModuleInitException e) {
                mFeedbackModule = null;
            }
            try {
                // Constructed even when settings, localization or login are null; AdModule then
                // receives those nulls.
                mAdModule = new AdModule(this, mSettingsModule, mLocalizationModule, mLoginModule);
            } catch (ModuleInitException e) {
                mAdModule = null;
            }
            try {
              mArticleViewModule = new ArticleViewModule();
            } catch (ModuleInitException e) {
                mArticleViewModule = null;
            }

            // Set even when some modules failed, so a later request for a null module runs deInit
            // before init.
            isInitialized = true;
        }
    }

    /**
     * Drops only the module references; the cryption object and the static instance are kept, and
     * callers that still hold old modules keep using them.
     */
    public void deInit() {
        mSettingsModule = null;
        mWizardModule = null;
        mLoginModule = null;
        mFeedbackModule = null;
        mLocalizationModule = null;
        mAdModule = null;
        mArticleViewModule = null;

        isInitialized = false;
    }

    public HxCompatCryption provideHxCompatCryption() {
        return mHxCompatCryption;
    }

    /**
     * A module whose constructor fails every time makes each call to its provide method rebuild
     * all modules.
     */
    private void ensureModuleInitialized(Object pModule) {
        // Fehlt das angeforderte Modul, werden alle Module neu erzeugt.
        if (pModule == null) {
            if (isInitialized) {
                deInit();
            }
            init();
        }
    }

    /**
     * The provide methods can still return null when the rebuild fails again for that module.
     */
    public ISettingsModule provideSettingsModule() {
        ensureModuleInitialized(mSettingsModule);
        return mSettingsModule;
    }

    public IWizardModule provideWizardModule() {
        ensureModuleInitialized(mWizardModule);
        return mWizardModule;
    }

    public ILoginModule provideLoginModule() {
        ensureModuleInitialized(mLoginModule);
        return mLoginModule;
    }

    public IFeedbackModule provideFeedbackModule() {
        ensureModuleInitialized(mFeedbackModule);
        return mFeedbackModule;
    }

    public ILocalizationModule provideLocalizationModule() {
        ensureModuleInitialized(mLocalizationModule);
        return mLocalizationModule;
    }

    public IAdModule provideAdModule() {
        ensureModuleInitialized(mAdModule);
        return mAdModule;
    }

    public IArticleViewModule provideArticleViewModule() {
        ensureModuleInitialized(mArticleViewModule);
        return mArticleViewModule;
    }

    public static AppModule getInstance() {
        return mInstance;
    }

    /**
     * Returns the activity last passed to BKApplication.setActiveActivity, and null if none was
     * set.
     */
    public Context provideAppContext() {
        return application.getActiveActivity();
    }

    /**
     * Returns a directory path ending in "/", or an empty string when no directory could be
     * resolved, and never null.
     */
    public String provideExternalSavepath() {
        File me = null;
        if (application != null) {
            try {
                me = application.getExternalFilesDir(null);
                // Primary storage counts as usable when the per-app external files directory
                // already exists or can be created.
                boolean hasPrimarySharedStorage = me != null && (me.isDirectory() || me.mkdirs());
                if(!hasPrimarySharedStorage){
                    // Write fallback external shared path into super-shared app data directory parallel to primary shared app data directory
                    File externalStorage = Environment.getExternalStorageDirectory();
                    // If the root is not a directory and no legacy folder exists, this root itself
                    // is returned; a null root leads to the empty string.
                    me = externalStorage;
                    if (externalStorage != null) {
                        // On many devices the external storage points to /storage/emulated/0/ (/storage/emulated/0/Android/data/*).
                        // In case there is a folder /storage/emulated/legacy/, we attach the app data directory there.
                        File legacyExternalStorage = new File(externalStorage.getCanonicalPath().replace("/0", "/legacy") + "/Android/data/" + application.getPackageName() + "/files/");
                        if(legacyExternalStorage.exists() && legacyExternalStorage.isDirectory()){
                            me = legacyExternalStorage;
                        }
                    else if ( externalStorage.isDirectory() ) {
                            // if there is no folder /storage/emulated/legacy/, we just attach the app data directory to /storage/emulated/0/Android/data/* (does not yet exist).
                        me = new File(externalStorage.getCanonicalPath() + "/Android/data/" + application.getPackageName() + "/files/");
                    }
                }
            }
        } catch (IOException e) {
                // getCanonicalPath can throw; the path then becomes empty.
                Log.e(LOG_TAG, "Can't resolve external storage Directory.", e);
                me = null;
            }
        }
        String mResultPath = "";
        if (me != null) {
            Log.v(LOG_TAG, "Returning external path: " + me.getAbsolutePath());
            mResultPath = me.getAbsolutePath() + "/";
        }
        else {
            Log.e(LOG_TAG, "Returning empty external storage path.");
        }

        return mResultPath;
    }

    /**
     * Each call returns a new fragment, and nothing is cached.
     */
    public BKWebviewFragment provideWebviewFragment() {
        return new BKWebviewFragment();
    }
}
