/*
 * A mutable bean for one permission entry (group id, name, description, permission type and an int
 * count) that can be written to and rebuilt from an Android Parcel.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BkboPermission implements Parcelable {

    /**
     * -1 and null mark values that were never set; a default-constructed instance writes these to
     * a parcel unchanged.
     */
    private long mGroupId = -1;
    private String mName = null;
    private String mDescription = null;
    private String mPermissionType = null;
    private int mNofPermittedIssues = -1;

    public BkboPermission() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: long, three strings, int.
     * Changing one side without the other misreads every following field.
     */
    private BkboPermission(Parcel in) {

        mGroupId = in.readLong();
        mName = in.readString();
        mDescription = in.readString();
        mPermissionType = in.readString();
        mNofPermittedIssues = in.readInt();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild instances, and it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<BkboPermission> CREATOR =
            new Parcelable.Creator<BkboPermission>() {

        public BkboPermission createFromParcel(Parcel in) {
            return new BkboPermission(in);
        }

        public BkboPermission[] newArray(int size) {
            return new BkboPermission[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that the Parcel constructor reads back.
        dest.writeLong(mGroupId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mPermissionType);
        dest.writeInt(mNofPermittedIssues);
    }

    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long pGroupId) {
        mGroupId = pGroupId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    public String getPermissionType() {
        return mPermissionType;
    }

    public void setPermissionType(String pPermissionType) {
        mPermissionType = pPermissionType;
    }

    public int getNofPermittedIssues() {
        return mNofPermittedIssues;
    }

    public void setNofPermittedIssues(int pNofPermittedIssues) {
        mNofPermittedIssues = pNofPermittedIssues;
    }
}
