package de.syritia.blaetterkatalog.android.bkapp.localization.model;

/**
 * Listener for events-changed in LocalizationModule.
 */
public interface IDisplayLanguageListener
{

    /**
     * Notifies listeners about DisplayLanguage being changed.
     * @param pNewDisplayLanguage newly set DisplayLanguage.
     */
    public void onDisplayLanguageChanged(DisplayLanguage pNewDisplayLanguage);
}
