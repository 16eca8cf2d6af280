/*
 * Stand-in for the in-app billing helper classes (the store's billing service is not part of
 * this project). It answers unpaid: no product is for sale and no purchase goes through.
 */
package com.android.vending.util;

public class SkuDetails {

    // No product is for sale, so no details are ever handed out; these only complete the type.

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getPrice() {
        return null;
    }
}
