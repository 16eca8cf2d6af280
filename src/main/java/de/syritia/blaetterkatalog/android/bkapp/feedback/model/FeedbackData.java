/*
 * Carries the feedback receiver's URL and the app id through a Parcel, writing and reading the two
 * strings in the same order.
 */
package de.syritia.blaetterkatalog.android.bkapp.feedback.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pair of the feedback receiver's URL and the app id (the device's udid) sent with
 * each feedback.
 */
public class FeedbackData implements Parcelable {

    public final String feedbackUrl;
    public final String appId;

    public static final Parcelable.Creator<FeedbackData> CREATOR = new Parcelable.Creator<FeedbackData>(){
        @Override
        public FeedbackData createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the first readString becomes feedbackUrl
            // and the second appId, matching writeToParcel's order.
            return new FeedbackData(source.readString(), source.readString());
        }

        @Override
        public FeedbackData[] newArray(int i) {
            return new FeedbackData[i];
        }
    };

    public FeedbackData(String pFeedbackUrl, String pAppId){
        this.feedbackUrl = pFeedbackUrl;
        this.appId = pAppId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.feedbackUrl);
        dest.writeString(this.appId);
    }
}
