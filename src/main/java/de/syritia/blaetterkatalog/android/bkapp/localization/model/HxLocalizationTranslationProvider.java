package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves translations based on hx-data-format.
 * <p></p>
 * Objects of this class are not thread-safe and not supposed to be.
 */
public class HxLocalizationTranslationProvider extends AbstractTranslationProvider
{

    static final String LOG_TAG = HxLocalizationTranslationProvider.class.getSimpleName();

    /**
     * Module for app-contexts to create Java-resources.
     */
    private final AppModule mAppModule;

    /**
     * Service to load dictionary-xml from Appication-data-directory.
     */
    private final HxLanguageService mHxLanguageService;

    /**
     * Dictionary to hold translations.
     */
    private Map<String, String> mDictionary = null;

    /**
     * Ctor for file-based Localization.
     * @param pLanguage to be retrieved and translated.
     * @param pHxLanguageService Service to load dictionary
     * 							 from the given xml-InputStream.
     */
    public HxLocalizationTranslationProvider(String pLanguage,
    										 AppModule pAppModule,
    		                                 HxLanguageService pHxLanguageService)
    {

        super(pLanguage);
        this.mAppModule = pAppModule;
        this.mHxLanguageService = pHxLanguageService;
        // Loading happens at construction: the file is read once here, not on the first lookup.
        init();
    }

    /**
     * Initializes the current TranslationProvider, e.g. parsing files, connecting to Database.
     */
    @Override
    protected void init()
    {

        InputStream is = null;
        String languageFilePath = null;

        try
        {
        	// Assigned before any I/O so that a missing or unreadable file leaves an empty,
        	// non-null dictionary.
        	mDictionary = new HashMap<String, String>();
        	
            // No separator is inserted, so the save path must end with one. Example: "/sdcard/bk/"
            // and language "EN" give "/sdcard/bk/data/localization/lang/EN.xml".
            languageFilePath = mAppModule.provideExternalSavepath()
            				   + "data/localization/lang/" + this.mLanguage + ".xml";
            Log.d(LOG_TAG, "Using localization-path: '" + languageFilePath
                           + "' to initialize HxLocalizationTranslationProvider."
            );

            try
            {

                is = new FileInputStream(languageFilePath);
                this.mDictionary = this.mHxLanguageService.loadDictionaryFromInputStream(is);

            }
            catch (FileNotFoundException e)
            {

                // A missing file is logged only as a warning; lookups then return their defaults.
                Log.w(LOG_TAG,
                      "Possible error initializing HxLocalizationTranslationProvider: '"
                      + e.getMessage()
                      + "'."
                );

            }
            catch (IOException e)
            {

                // FileNotFoundException is an IOException, so its catch must stay before this one.
                Log.e(LOG_TAG,
                      "Possible error initializing HxLocalizationTranslationProvider: 'IOException reading xml: "
                      + e.getMessage()
                      + "'.", e
                );

            }
            catch (XmlPullParserException e)
            {

                Log.e(LOG_TAG,
                      "Possible error initializing HxLocalizationTranslationProvider: 'XMLParserException reading xml: "
                      + e.getMessage()
                      + "'.", e
                );
            }

        }
        finally
        {

            // Runs whether loading succeeded or failed. The stream is still null if opening the
            // file threw.
            IOUtil.close(is);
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

        // init() from the constructor always assigns a map before any I/O, so this branch does not
        // run after construction.
        if (mDictionary == null)
        {
            init();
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
