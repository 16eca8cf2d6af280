package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Object to represent CatalogLanguage-data which is retrieved via layout-controller.
 * Instances of this object are thread-safe.
 */
public class CatalogLanguage implements Parcelable
{

    /**
     * Creator for CatalogLanguage-objects.
     */
    public static final Creator<CatalogLanguage> CREATOR = new Creator<CatalogLanguage>()
    {
        public CatalogLanguage createFromParcel(Parcel source)
        {

            return new CatalogLanguage(source);
        }

        public CatalogLanguage[] newArray(int size)
        {

            return new CatalogLanguage[size];
        }
    };

    /**
     * Pattern to validate identifier of CatalogLanguage.
     */
    public static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[A-Z]{2}");

    /**
     * Identifier of catalog-language, e.g. "EN" or "DE".
     */
    private String mIdentifier;

    /**
     * Name of catalog-language (in english-language), e.g. "English".
     */
    private String mName;

    /**
     * Empty constructor to create empty catalog-language object.
     */
    public CatalogLanguage()
    {

        // Both fields stay null, so isValid() returns false until an identifier is set.
        this(null, null);
    }

    /**
     * Constructor to create empty catalog-language object with given identifier.
     * @param pIdentifier Identifier of catalog-language, like "EN" or "DE".
     */
    public CatalogLanguage(String pIdentifier)
    {

        this(pIdentifier, null);
    }

    /**
     * Constructor to create catalog-language object with given identifier and name.
     * @param pIdentifier Identifier of catalog-language, like "EN" or "DE".
     * @param pName Name of catalog-language, like "English".
     */
    public CatalogLanguage(String pIdentifier, String pName)
    {

        this.mIdentifier = pIdentifier;
        this.mName = pName;
    }

    /**
     * Constructor to create catalog-language object from input-stream.
     * @param pSource Input-stream to create catalog-language object from.
     */
    private CatalogLanguage(Parcel pSource)
    {

        // Read order must match writeToParcel: identifier first, then name. Either may be null.
        this.mIdentifier = pSource.readString();
        this.mName = pSource.readString();
    }

    /**
     * Determines if identifier is a valid iso-country identifier.
     *
     * identifier is first checked with regular-exp to be of the correct
     * format, which is a String with exactly 2 upper-case characters.
     *
     * Then we retrieve a list of available iso-country-codes from
     * the Java standard library and determine if the given identifier
     * is contained in the list, which indicates it is a valid country-id.
     *
     * @return true if string passed to identifier is a valid iso-country identifier.
     */
    public boolean isValid()
    {

        // Starting from true and AND-ing once gives the same result as the expression alone.
        boolean result = true;

        // Null is checked first so the matcher never sees null. matches() must consume the whole
        // string, so only exactly two upper-case letters pass: "DE" passes, "de" and "DEU" do not.
        // getISOCountries lists two-letter upper-case ISO 3166 codes, so the list check then
        // rejects any pair that is not a listed country.
        result &=
            this.mIdentifier != null
                && IDENTIFIER_PATTERN.matcher(this.mIdentifier).matches()
                && Arrays.asList(Locale.getISOCountries()).contains(this.mIdentifier);

        return result;
    }

    /**
     * @return 0
     */
    @Override
    public int describeContents()
    {

        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Writes state of this instance to output-stream.
     * @param pDest Output-stream to receive data of this instance.
     * @param pFlags Flags how to handle the new object.
     */
    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {

        // Write order must match the Parcel constructor: identifier, then name.
        pDest.writeString(this.mIdentifier);
        pDest.writeString(this.mName);
    }

    /*--- Getters & Setters ---*/

    /**
     * Gets the Identifier of this CatalogLanguage.
     * @return Identifier of this CatalogLanguage, like "EN" or "DE".
     */
    public String getIdentifier()
    {

        return this.mIdentifier;
    }

    /**
     * Sets Identifier of this CatalogLanguage.
     * @param pIdentifier Identifier of this CatalogLanguage, like "EN" or "DE".
     */
    public void setIdentifier(String pIdentifier)
    {

        this.mIdentifier = pIdentifier;
    }

    /**
     * Gets the name of this CatalogLanguage (in english).
     * @return Name of this CatalogLanguage, like "English".
     */
    public String getName()
    {

        return this.mName;
    }

    /**
     * Sets the name of this CatalogLanguage (in english).
     * @param pName Name of this CatalogLanguage, like "English".
     */
    public void setName(String pName)
    {

        this.mName = pName;
    }
}
