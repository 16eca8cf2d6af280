package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An implementation of {@link Parcelable} for use in fragment-communication to transport
 * data to set-up new LanguageSelectionFragment-instance. Objects of this class are 
 * thread-safe.
 */
public class LanguageSelectionFragmentData implements Parcelable
{

    /**
     * Creator for LanguageSelectionFragmentData-objects.
     */
    public static final Creator CREATOR =
                                                                   new Creator<LanguageSelectionFragmentData>()
                                                                   {
                                                                       public LanguageSelectionFragmentData createFromParcel(Parcel pSource)
                                                                       {

                                                                           return new LanguageSelectionFragmentData(pSource);
                                                                       }

                                                                       public LanguageSelectionFragmentData[] newArray(int pSize)
                                                                       {

                                                                           return new LanguageSelectionFragmentData[pSize];
                                                                       }
                                                                   };

    /**
     * Identifier of currently selected lang, like "UK".
     */
    private String mLanguageIdentifier;

    /**
     * Ctor with pre-selected langage.
     * @param pCurrentLocale current locale.
     */
    public LanguageSelectionFragmentData(String pCurrentLocale)
    {

        // Stored as given. Null is allowed, because Parcel writes and reads a null string back as
        // null.
        this.mLanguageIdentifier = pCurrentLocale;

    }

    /**
     * Ctor with source to retrieve object from.
     * @param pSource parcelable to read from.
     */
    private LanguageSelectionFragmentData(Parcel pSource)
    {

        // Reads the single string written by writeToParcel, so both must change together.
        this.mLanguageIdentifier = pSource.readString();
    }

    /**
     * No file descriptors are carried, so no content flags are set.
     */
    @Override
    public int describeContents()
    {

        return 0;
    }

    /**
     * Writes only the identifier. Adding a field means adding a read in the same order in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {

        pDest.writeString(this.mLanguageIdentifier);
    }

    /**
     * Getter for identifier of pre-selected language.
     * @return identifier, like "UK" or "DE".
     */
    public String getLanguageIdentifier()
    {

        return this.mLanguageIdentifier;
    }
}
