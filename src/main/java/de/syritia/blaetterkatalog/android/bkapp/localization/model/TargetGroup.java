package de.syritia.blaetterkatalog.android.bkapp.localization.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object to represent TargetGroup-data which is retrieved via api-controller.
 * Instances of this object are thread-safe.
 */
public class TargetGroup implements Parcelable
{

    /**
     * Creator for TargetGroup-objects.
     */
    public static final Parcelable.Creator<TargetGroup> CREATOR = new Parcelable.Creator<TargetGroup>()
    {
        public TargetGroup createFromParcel(Parcel pSource)
        {

            return new TargetGroup(pSource);
        }

        public TargetGroup[] newArray(int pSize)
        {

            return new TargetGroup[pSize];
        }
    };

    /**
     * Identifier of language in current instance of TargetGroup.
     */
    private String mIdentifier;

    /**
     * Name of language in current instance of TargetGroup.
     */
    private String mName;

    /**
     * Ctor for empty TargetGroup-object.
     */
    public TargetGroup()
    {

        this(null, null);
    }

    /**
     * Ctor for TargetGroup-object with identifier.
     * @param pIdentifier identifier of TargetGroup-object.
     */
    public TargetGroup(String pIdentifier)
    {

        this(pIdentifier, null);
    }

    /**
     * Ctor for fully initialized TargetGroup-object.
     * @param pIdentifier Identifier of TargetGroup-object.
     * @param pName of TargetGroup-object.
     */
    public TargetGroup(String pIdentifier, String pName)
    {

        this.mIdentifier = pIdentifier;
        this.mName = pName;
    }

    /**
     * Ctor with Parcelable to include serialized data of TargetGroup.
     * @param pSource Parcelable to read data of TargetGroup-object from.
     */
    private TargetGroup(Parcel pSource)
    {

        // Read order must match writeToParcel: identifier first, then name. Either may be null.
        this.mIdentifier = pSource.readString();
        this.mName = pSource.readString();
    }


    @Override
    public int describeContents()
    {

        return 0;
    }

    /**
     * Writes TargetGroup-data to pDest.
     * @param pDest Parcelable to write data to.
     * @param pFlags Flags relevant for write-operation, like 
     * 		  Parcelable#PARCELABLE_WRITE_RETURN_VALUE
     */
    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {

        // Write order must match the Parcel constructor: identifier, then name.
        pDest.writeString(this.mIdentifier);
        pDest.writeString(this.mName);
    }

    /**
     * Gets identifier of current instance of TargetGroup.
     * @return identifier of current instance of TargetGroup.
     */
    public String getIdentifier()
    {

        return this.mIdentifier;
    }

    /**
     * Sets identifier of current instance of TargetGroup.
     * @param pIdentifier to set.
     */
    public void setIdentifier(String pIdentifier)
    {

        this.mIdentifier = pIdentifier;
    }

    /**
     * Gets Name of current instance of TargetGroup.
     * @return Name of current instance of TargetGroup.
     */
    public String getName()
    {

        return this.mName;
    }

    /**
     * Sets Name of current instance of TargetGroup.
     * @param pName Name to set.
     */
    public void setName(String pName)
    {

        this.mName = pName;
    }

    /**
     * Determines if a given Object is representing the same identifier as the
     * identifier of the current instance to determine its sameness.
     * @param pO Object to be compared with current instance of TargetGroup.
     * @return true if pO represents equality with current instance of TargetGroup.
     */
    @Override
    public boolean equals(Object pO)
    {

        if (this == pO)
        {

            return true;

        }
        else if (pO == null || getClass() != pO.getClass())
        {

            // getClass() is compared rather than using instanceof, so an instance of a subclass
            // never equals a TargetGroup.
            return false;
        }

        TargetGroup that = (TargetGroup) pO;

        // Only the identifier decides equality and names are ignored. Two groups with the same
        // identifier and different names therefore collapse to one entry in sets and as map keys.
        // Two null identifiers are equal.
        return this.mIdentifier != null ? this.mIdentifier.equals(that.mIdentifier) : that.mIdentifier == null;
    }

    /**
     * Hash-code is generated from identifier-string.
     * @return hash-code representing identifier of current instance.
     */
    @Override
    public int hashCode()
    {

        // Uses only the identifier so it stays consistent with equals; a null identifier gives 0.
        return this.mIdentifier != null ? this.mIdentifier.hashCode() : 0;
    }
}
