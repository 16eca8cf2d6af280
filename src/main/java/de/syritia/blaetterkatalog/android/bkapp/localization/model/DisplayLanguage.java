package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Object to represent DisplayLanguage-data which is retrieved via layout-controller.
 * Instances of this object are thread-safe.
 */
public class DisplayLanguage implements Parcelable
{

    /**
     * Creator for DisplayLanguage-objects.
     */
    public static final Creator<DisplayLanguage> CREATOR = new Creator<DisplayLanguage>()
    {
        public DisplayLanguage createFromParcel(Parcel source)
        {

            return new DisplayLanguage(source);
        }

        public DisplayLanguage[] newArray(int size)
        {

            return new DisplayLanguage[size];
        }
    };

    /**
     * Pattern to validate identifier of DisplayLanguage.
     */
    public static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[a-z]{2,3}$");

    /**
     * Identifier of Display-language.
     */
    private String mIdentifier;

    /**
     * Name of Display-language as shown in language-selection.
     */
    private String mName;

    /**
     * Empty constructor for DisplayLanguage-object.
     */
    public DisplayLanguage()
    {

        // Both fields stay null, so isValid() returns false until an identifier is set.
        this(null, null);
    }

    /**
     * Constructor with identifier for DisplayLanguage-object.
     * @param pIdentifier Identifier of DisplayLanguage.
     */
    public DisplayLanguage(String pIdentifier)
    {

        this(pIdentifier, null);
    }

    /**
     * Constructor for DisplayLanguage-object.
     * @param pIdentifier Identifier of new DisplayLanguage.
     * @param pName Name of DisplayLanguage.
     */
    public DisplayLanguage(String pIdentifier, String pName)
    {

        this.mIdentifier = pIdentifier;
        this.mName = pName;
    }

    /**
     * Ctor for DisplayLanguage-object with input-stream.
     * @param pSource Source to read DisplayLanguage from.
     */
    private DisplayLanguage(Parcel pSource)
    {

        // Read order must match writeToParcel: identifier first, then name. Either may be null.
        this.mIdentifier = pSource.readString();
        this.mName = pSource.readString();
    }

    /**
     * Checks if identifier is a valid iso-language identifier.
     *
     * identifier is first checked with regular-exp to be of the correct
     * format, which is a String with 2 or 3 lower-case characters.
     *
     * Then we retrieve a list of available iso-language-codes from
     * the Java standard library and determine if the given identifier
     * is contained in the list, which indicates it is a valid lang-id.
     *
     * @return true if string passed to identifier is a valid iso-language identifier.
     */
    public boolean isValid()
    {

        // Starting from true and AND-ing once gives the same result as the expression alone.
        boolean result = true;

        // Null is checked first so the matcher never sees null. The whole string must be two or
        // three lower-case letters: "en" passes, "EN" and "engl" do not. getISOLanguages lists
        // two-letter ISO 639 codes, so a three-letter identifier passes the pattern but is
        // accepted only if that list contains it.
        result &=
            this.mIdentifier != null
                && IDENTIFIER_PATTERN.matcher(this.mIdentifier).matches()
                && Arrays.asList(Locale.getISOLanguages()).contains(this.mIdentifier);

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
     * Writes data of DisplayLanguage to output-stream.
     * @param pDest Target Parcelable.
     * @param pFlags Flags how to handle write-op.
     */
    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {

        // Write order must match the Parcel constructor: identifier, then name.
        pDest.writeString(this.mIdentifier);
        pDest.writeString(this.mName);
    }

    /**
     * Gets display-name of DisplayLanguage (in english).
     * @return name of DisplayLanguage.
     */
    public String getName()
    {

        return this.mName;
    }

    /**
     * Sets display-name of DisplayLanguage (in english).
     * @param pName name of DisplayLanguage.
     */
    public void setName(String pName)
    {

        this.mName = pName;
    }

    /**
     * Gets identifier of DisplayLanguage, like "en" or "de".
     * @return identifier of DisplayLanguage, like "en" or "de".
     */
    public String getIdentifier()
    {

        return this.mIdentifier;
    }

    /**
     * Sets identifier of DisplayLanguage, like "en" or "de".
     * @param pIdentifier of DisplayLanguage, like "en" or "de".
     */
    public void setIdentifier(String pIdentifier)
    {

        this.mIdentifier = pIdentifier;
    }
}
