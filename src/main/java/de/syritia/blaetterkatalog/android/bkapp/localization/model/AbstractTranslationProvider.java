package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * Abstract base-class for translation-providers.
 */
public abstract class AbstractTranslationProvider
{

    /**
     * Language identifier as passed in, unchanged; subclasses may use it to pick their translation
     * source.
     */
    protected final String mLanguage;

    /**
     * Only stores the language and never calls init(), so each subclass decides whether to load at
     * construction or on the first lookup.
     */
    public AbstractTranslationProvider(String pLanguage)
    {

        mLanguage = pLanguage;
    }

    /**
     * Initializes the current TranslationProvider, e.g. parsing files, connecting to Database.
     */
    protected abstract void init();

    /**
     * Determines if a translation for a given key is available.
     * @param pKey of the translation to be checked.
     * @return true if translation is available, false if not.
     */
    public abstract boolean hasKey(String pKey);

    /**
     * Gets a translation. If not found, null is returned.
     * @param pKey of the translation to be retrieved.
     * @return returns the translation, null if not found.
     * @see #getTranslation(String, String)
     */
    public abstract String getTranslation(String pKey);

    /**
     * Gets a translation. If not found, defaultValue is returned.
     * @param pKey of the translation to be retrieved.
     * @param pDefaultValue default to return if translation was not found.
     * @return returns the translation, defaultValue if not found.
     * @see #getTranslation(String)
     */
    public abstract String getTranslation(String pKey, String pDefaultValue);
}
