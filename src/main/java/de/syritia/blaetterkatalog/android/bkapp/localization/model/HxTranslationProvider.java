package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Translations from an app asset whose name is built from a setting and the language. Nothing is
 * loaded at construction; the first lookup calls init().
 */
public class HxTranslationProvider extends AbstractTranslationProvider
{

    static final String LOG_TAG = HxTranslationProvider.class.getSimpleName();

    /**
     * Module for app-contexts to create Java-resources.
     */
    private final AppModule mAppModule;

    /**
     * Settings-module for retrieving settings.
     */
    private final ISettingsModule mSettingsModule;

    /**
     * Service to load dictionary-xml from InputStream.
     */
    private final HxLanguageService mHxLanguageService;

    /**
     * Dictionary to hold translations.
     */
    private Map<String, String> mDictionary;

    /**
     * Ctor for Asset-Localization.
     * @param pLanguage to be retrieved and translated.
     * @param pHxLanguageService Service to load dictionary from the given xml-InputStream.
     */
    public HxTranslationProvider(String pLanguage,
                                 AppModule pAppModule,
                                 ISettingsModule pSettingsModule,
                                 HxLanguageService pHxLanguageService)
    {

        super(pLanguage);
        mAppModule = pAppModule;
        mSettingsModule = pSettingsModule;
        // init() is not called here; hasKey triggers it.
        mHxLanguageService = pHxLanguageService;
       }

    /**
     * Initializes the current TranslationProvider, e.g. parsing files, connecting to Database.
     */
    @Override
    protected void init()
    {

        InputStream is = null;

        // Start from an empty map so that every exit path, including a missing context or asset
        // manager, leaves a non-null dictionary.
        this.mDictionary = new HashMap<String, String>();

        /*
         * The name of the HX-asset is built as
         * assets_<B1>_lang_<B2>_xml, where <B1> is the value of the
         * setting "settings.hx.assets.base" (falling back to the
         * application-setting of the same key) and <B2> is the
         * language in lowercase.
         */

        String bName = this.mSettingsModule.getSetting("settings.hx.assets.base");
        // The provider setting wins. The application setting is the fallback, with an empty base
        // name when neither is present.
        if (bName == null)
        {
        	bName = this.mSettingsModule.getApplicationSetting(
						  	"settings.hx.assets.base",
						  	"");
        }
        
        // Example: base "cat" and language "EN" give "assets_cat_lang_en_xml". mLanguage must be
        // non-null.
        String languageFileAssetName = "assets_" + bName + "_lang_" + this.mLanguage.toLowerCase()
        							   + "_xml";

        Log.d(LOG_TAG, "Using asset-name for HxTranslationProvider: '" + languageFileAssetName
                       + "'."
        );

        Context appCtx = null;

        if ((appCtx = this.mAppModule.provideAppContext()) != null)
        {

            AssetManager am;
            if ((am = appCtx.getAssets()) == null)
            {

                Log.e(LOG_TAG, "Error initializing HxTranslationProvider. 'assetmanager could not be retrieved'.");

            }
            else
            {

                try
                {

                    is = am.open(languageFileAssetName);

                    // On success the parsed map replaces the empty one. On failure, each catch
                    // below resets it to an empty map.
                    this.mDictionary = this.mHxLanguageService.loadDictionaryFromInputStream(is);
                }
                catch (FileNotFoundException e)
                {

                    Log.e(LOG_TAG,
                          "Possible error initializing HxTranslationProvider: '"
                          + e.getMessage()
                          + "'."
                    );

                    // Ensure dictionary is initialized.
                    this.mDictionary = new HashMap<String, String>();

                }
                catch (IOException e)
                {

                    // FileNotFoundException is an IOException, so its catch must stay before this
                    // one.
                    Log.e(LOG_TAG,
                          "Error initializing HxTranslationProvider. 'IOException parsing xml: "
                          + e.getMessage()
                          + "'.", e
                    );

                    this.mDictionary = new HashMap<String, String>();

                }
                catch (XmlPullParserException e)
                {

                    Log.e(LOG_TAG,
                          "Error initializing HxTranslationProvider. 'ParserException parsing xml: "
                          + e.getMessage()
                          + "'.", e
                    );

                    this.mDictionary = new HashMap<String, String>();

                }
                finally
                {

                    IOUtil.close(is);
                }
            }

        }
        else
        {

            Log.e(LOG_TAG, "Error initializing HxTranslationProvider: 'app-context could not be retrieved'.");
        }
    }

    /**
     * Determines if a translation for a given key is available.
     * @param pKey of the translation to be checked.
     * @return true if translation is available, false if not.
     */
    @Override
    public boolean hasKey(String pKey)
    {

        // An empty dictionary counts as not loaded. A missing asset, or an asset with no entries,
        // is therefore opened and parsed again on every hasKey or getTranslation call.
        if (this.mDictionary == null || this.mDictionary.size() == 0)
        {
            this.init();
        }

        return this.mDictionary != null && this.mDictionary.containsKey(pKey);
    }

    /**
     * Gets a translation. If not found, null is returned.
     * @param pKey of the translation to be retrieved.
     * @return returns the translation, null if not found.
     * @see #getTranslation(String, String)
     */
    @Override
    public String getTranslation(String pKey)
    {

        return this.getTranslation(pKey, null);
    }

    /**
     * Gets a translation. If not found, defaultValue is returned.
     * @param pKey of the translation to be retrieved.
     * @param pDefaultValue default to return if translation was not found.
     * @return returns the translation, defaultValue if not found.
     * @see #getTranslation(String)
     */
    @Override
    public String getTranslation(String pKey, String pDefaultValue)
    {

        // A key mapped to null returns null, not the default.
        return this.hasKey(pKey) ? this.mDictionary.get(pKey) : pDefaultValue;
    }
}
