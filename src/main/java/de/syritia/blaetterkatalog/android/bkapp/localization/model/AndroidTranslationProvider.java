package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.content.Context;
import android.content.res.Resources;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;

/**
 * Provider for translations based on xml-resources. This is the standard, android-way of loading
 * string-resources. Objects are not thread-safe and not supposed to be.
 */
public class AndroidTranslationProvider extends AbstractTranslationProvider
{

    /**
     * AppModule to provide context.
     */
    private final AppModule mAppModule;

    /**
     * Resources to grab resources using Android-convention.
     */
    private Resources mResources;

    /**
     * Flag to determine if Provider was initialized.
     */
    private boolean initialized;

    /**
     * App-context, which has app-package info needed for lookup.
     */
    private Context mContext;

    /**
     * Default ctor.
     * @param pLanguageIdentifier Identifier of language to be
     *   used for translations. E.g. "EN" or "UK".
     */
    public AndroidTranslationProvider(String pLanguageIdentifier, AppModule pAppModule)
    {

        super(pLanguageIdentifier);

        mAppModule = pAppModule;
        // Nothing is read from resources here; the first lookup calls init().
        initialized = false;
    }

    /**
     * Initializes the current TranslationProvider: retrieves available resources from app-module.
     */
    @Override
    protected void init()
    {

        mContext = mAppModule.provideAppContext();

        if (mContext != null)
        {
            mResources = mContext.getResources();
        }

        // Set even when no context was available, so init() runs at most once. Later lookups then
        // report every key as missing and return the default.
        initialized = true;
    }

    @Override
    public boolean hasKey(String pKey)
    {

        boolean result = false;

        if (!initialized)
        {
            init();
        }

        // Without a context or resources, every key counts as missing.
        if (this.mContext != null && mResources != null)
        {
            pKey = sanitizeKey(pKey);
            // getIdentifier returns 0 when no string resource has that name.
            result = mResources.getIdentifier(pKey, "string", mContext.getPackageName()) != 0;
        }

        return result;
    }

    /**
     * Gets translation using Android-convention. If not found,
     * null is returned. Object is not thread-safe.
     * @param pKey of the translation to be retrieved.
     * @return returns the translation, null if not found.
     * @see #getTranslation(String, String)
     */
    @Override
    public String getTranslation(String pKey)
    {

        if (!initialized)
        {
            init();
        }

        return this.getTranslation(pKey, null);
    }

    /**
     * Gets translation using Android-convention. If not found,
     * defaultValue is returned. Object is not thread-safe.
     * @param pKey of the translation to be retrieved.
     * @param pDefaultValue default to return if translation was not found.
     * @return returns the translation, defaultValue if not found.
     * @see #getTranslation(String)
     */
    @Override
    public String getTranslation(String pKey, String pDefaultValue)
    {

        String result = pDefaultValue;

        if (!initialized)
        {
            init();
        }

        // A null key throws here. Sanitizing twice is harmless: hasKey sanitizes again, and a key
        // without '.' stays unchanged.
        pKey = sanitizeKey(pKey);

        if (hasKey(pKey))
        {
            // Reached only when hasKey found both context and resources, so neither is null here.
            int resID =mResources.getIdentifier(pKey, "string", this.mContext.getPackageName());
            result = mResources.getString(resID);
        }

        return result;
    }

    /**
     * Sanitizes the given pKey by transforming all occurrences of '.'
     * into '_', because it is a forbidden-char for res-keys in android.
     * @param pKey Key to sanitize.
     * @return sanitized key.
     */
    private String sanitizeKey(String pKey)
    {

        // Example: "menu.title.main" becomes "menu_title_main"; a key with no '.' is returned
        // unchanged.
        return pKey.replace(".", "_");
    }
}
