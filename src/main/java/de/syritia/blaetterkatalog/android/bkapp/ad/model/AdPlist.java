package de.syritia.blaetterkatalog.android.bkapp.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * POJO-Class for XML Ad-Plist-Parsing.
 * 
 * 
 * @class de.syritia.blaetterkatalog.android.bkapp.ad.model.AdPlist
 * 
 */
public class AdPlist implements Parcelable {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = AdPlist.class.getSimpleName();

	/**
	 * Parcelable Interface Implementor
	 */
	public static final Parcelable.Creator<AdPlist> CREATOR = new Parcelable.Creator<AdPlist>() {
		/**
		 * Create a new instance of the Parcelable class, instantiating it
		 * from the given Parcel whose data had previously been written by
		 * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
		 * 
		 * @param source The Parcel to read the object's data from.
		 * @return Returns a new instance of the Parcelable class.
		 */
		@Override
		public AdPlist createFromParcel(Parcel source) {
			return new AdPlist(source);
		}

		/**
		 * Create a new array of the Parcelable class.
		 * 
		 * @param size Size of the array.
		 * @return Returns an array of the Parcelable class, with every entry
		 *         initialized to null.
		 */
		@Override
		public AdPlist[] newArray(int size) {
			return new AdPlist[size];
		}
	};

	private boolean mLocal;
	private int mVersion;
	private String mType;
	private String mLink;
	private String mAdGraphic;
	private String mUrl;
	private String mData;

	/**
	 * Constructor given a parcel.
	 * 
	 * @param pSource The Parcel to read the object's data from.
	 */
	private AdPlist(Parcel pSource) {
		// The read order must match writeToParcel exactly: a boolean as one byte, the version int,
		// then type, link, ad-graphic, url and data. Reordering or adding a field on one side only
		// shifts every later value.
		mLocal = pSource.readByte() != 0;
		mVersion = pSource.readInt();
		mType = pSource.readString();
		mLink = pSource.readString();
		mAdGraphic = pSource.readString();
		mUrl = pSource.readString();
		mData = pSource.readString();
	}

	/**
	 * Constructor (empty)
	 */
	public AdPlist() {
		// mLocal stays false. Version 0 is also what a parsed plist keeps when it has no "version"
		// key.
		mVersion = 0;
		mType = null;
		mLink = null;
		mAdGraphic = null;
		mUrl = null;
		mData = null;
	}

	public boolean isLocal() {
		return mLocal;
	}

	public void setLocal(boolean pLocal) {
		mLocal = pLocal;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int pVersion) {
		mVersion = pVersion;
	}

	public String getType() {
		return mType;
	}

	public void setType(String pType) {
		mType = pType;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String pLink) {
		mLink = pLink;
	}

	public String getAdGraphic() {
		return mAdGraphic;
	}

	public void setAdGraphic(String pAdGraphic) {
		mAdGraphic = pAdGraphic;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String pUrl) {
		mUrl = pUrl;
	}

	public String getData() {
		return mData;
	}

	public void setData(String pData) {
		mData = pData;
	}

	/**
	 * Returns the object's data in json representation.
	 * 
	 * @return The object's data in json.
	 */
    @Override
	public String toString() {
		// Strings are inserted as they are, without escaping, and a null field prints as "null"
		// inside quotes. mLocal is not part of the output.
		String myObjString = "{\n";

		myObjString = myObjString + "\t\"AdPlist\": {\n";
		myObjString = myObjString + "\t\t\"version\": " + getVersion() + ",\n";
		myObjString = myObjString + "\t\t\"type\": \"" + getType() + "\",\n";
		myObjString = myObjString + "\t\t\"link\": \"" + getLink() + "\",\n";
		myObjString = myObjString + "\t\t\"ad-graphic\": \"" + getAdGraphic() + "\",\n";
		myObjString = myObjString + "\t\t\"url\": \"" + getUrl() + "\",\n";
		myObjString = myObjString + "\t\t\"data\": \"" + getData() + "\"";
		myObjString = myObjString + "\n";
		myObjString = myObjString + "\t}";

		myObjString = myObjString + "\n";
		return myObjString + "}";
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable's
	 * marshaled representation
	 * 
	 * @return a bitmask indicating the set of special object types marshalled
	 *         by the Parcelable.
	 */
    @Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags to report.
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel.
	 * 
	 * @param dest The Parcel in which the object should be written.
	 * @param flags Additional flags about how the object should be written. May
	 *            be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order mirrors the Parcel constructor. The boolean is written as 1 or 0 because it
		// is read back with "!= 0".
		dest.writeByte((byte) (mLocal ? 1 : 0));
		dest.writeInt(mVersion);
		dest.writeString(mType);
		dest.writeString(mLink);
		dest.writeString(mAdGraphic);
		dest.writeString(mUrl);
		dest.writeString(mData);
	}

}
