/*
 * Stand-in for the in-app billing helper classes (the store's billing service is not part of
 * this project). It answers unpaid: no product is for sale and no purchase goes through.
 */
package com.android.vending.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int pResponse, String pMessage) {
        mResponse = pResponse;
        mMessage = pMessage;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
