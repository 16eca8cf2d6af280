/*
 * Stand-in for the in-app billing helper classes (the store's billing service is not part of
 * this project). It answers unpaid: no product is for sale and no purchase goes through.
 */
package com.android.vending.util;

public class SkuDetails {

    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public SkuDetails(String pTitle, String pDescription, String pPrice) {
        mTitle = pTitle;
        mDescription = pDescription;
        mPrice = pPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
