/*
 * Immutable pair of a layout resource id and a page index that can travel in a Parcel; CREATOR
 * rebuilds it by reading the two ints back in the order writeToParcel wrote them.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WizardFragmentData implements Parcelable {

    private final int mFragmentLayoutId;
    private final int mFragmentIndex;

    public static final Parcelable.Creator<WizardFragmentData> CREATOR = new Parcelable.Creator<WizardFragmentData>(){
        @Override
        public WizardFragmentData createFromParcel(Parcel source) {
            return new WizardFragmentData(source);
        }

        @Override
        public WizardFragmentData[] newArray(int i) {
            return new WizardFragmentData[i];
        }
    };


    public WizardFragmentData(int pFragmentLayoutId, int pFragmentIndex){
        this.mFragmentLayoutId = pFragmentLayoutId;
        this.mFragmentIndex = pFragmentIndex;
    }

    /**
     * The reads must follow the write order in writeToParcel, layout id then index, or the two
     * values come back swapped.
     */
    private WizardFragmentData(Parcel in){
        this.mFragmentLayoutId = in.readInt();
        this.mFragmentIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mFragmentLayoutId);
        dest.writeInt(this.mFragmentIndex);
    }

    public int getFragmentLayoutId(){
        return this.mFragmentLayoutId;
    }
    public int getFragmentIndex(){
        return this.mFragmentIndex;
    }

}
