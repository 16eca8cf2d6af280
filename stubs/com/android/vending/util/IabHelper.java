/*
 * Stand-in for the in-app billing helper classes (the store's billing service is not part of
 * this project). It answers unpaid: no product is for sale and no purchase goes through.
 */
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info, int requestCode);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;
    private int mPurchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The context and key are ignored here, while the public helper keeps them to bind the billing
     * service and verify purchase signatures.
     */
    public IabHelper(Context pContext, String pBase64PublicKey) {
    }

    /**
     * The listener is called at once with success, and a second call does not throw, unlike the
     * public helper, which binds the billing service first and throws when already set up.
     */
    public void startSetup(OnIabSetupFinishedListener pListener) {
        pListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryProductDetailsAsync(String pItemType, String pSku, final QueryInventoryFinishedListener pListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pListener.onQueryInventoryFinished(unavailable(), null);
            }
        });
    }

    public Inventory queryProductDetails(String pItemType, String pSku) throws IabException {
        return new Inventory();
    }

    /**
     * This returns an empty inventory even before setup, where the public helper throws
     * IllegalStateException.
     */
    public Inventory queryInventory(boolean pQuerySkuDetails, List<String> pMoreItemSkus, List<String> pMoreSubsSkus) throws IabException {
        return new Inventory();
    }

    public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode, OnIabPurchaseFinishedListener pListener, String pExtraData) {
        if (mDisposed || mPurchaseListener != null) {
            throw new IllegalStateException("Can't start purchase of " + pSku + ": another operation is in progress.");
        }
        mPurchaseRequestCode = pRequestCode;
        mPurchaseListener = pListener;
        // The store answers later, as the purchase screen would.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any purchase ends as cancelled, with no purchase screen shown, unlike the public
                // helper, which starts the store's purchase intent.
                handleActivityResult(mPurchaseRequestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity pActivity, String pSku, int pRequestCode, OnIabPurchaseFinishedListener pListener, String pExtraData) {
        launchPurchaseFlow(pActivity, pSku, pRequestCode, pListener, pExtraData);
    }

    /** Ends the running purchase, unpaid; false for a request that is not the running purchase. */
    public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        if (mPurchaseListener == null || pRequestCode != mPurchaseRequestCode) {
            return false;
        }
        final OnIabPurchaseFinishedListener myListener = mPurchaseListener;
        mPurchaseListener = null;
        myListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: nothing was bought."), null, pRequestCode);
        return true;
    }

    public void dispose() {
        mDisposed = true;
        mPurchaseListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: no product is for sale.");
    }
}
