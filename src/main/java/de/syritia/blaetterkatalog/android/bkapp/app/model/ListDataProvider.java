/*
 * Parcelable wrapper around a list of Parcelable items. writeToParcel writes the list, and the
 * private Parcel constructor, reached through CREATOR, reads it back into a new ArrayList.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ListDataProvider<T extends Parcelable> implements Parcelable {
    private List<T> mListData;

    public ListDataProvider(List<T> pListData) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show through
        // provideDataList.
        this.mListData = pListData;
    }

    public List<T> provideDataList() {
        return mListData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mListData);
    }

    private ListDataProvider(Parcel in) {
        mListData = new ArrayList<>();
        // Elements are recreated with this class's class loader, so their classes must be loadable
        // from it.
        in.readList(mListData, ListDataProvider.class.getClassLoader());
    }

    public static final Parcelable.Creator<ListDataProvider> CREATOR = new Parcelable.Creator<ListDataProvider>() {
        @Override
        public ListDataProvider createFromParcel(Parcel in) {
            return new ListDataProvider(in);
        }

        @Override
        public ListDataProvider[] newArray(int size) {
            return new ListDataProvider[size];
        }
    };
}
