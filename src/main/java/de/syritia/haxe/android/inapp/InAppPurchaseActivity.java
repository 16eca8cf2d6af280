/*
 * Connects Google Play in-app billing to Haxe code. onCreate creates an IabHelper and starts its
 * asynchronous setup, whose outcome is only logged. Product details can be fetched synchronously,
 * returning an Inventory or null, or asynchronously, with the answer sent to a HaxeObject through
 * call3("call", ...). A purchase stores its Haxe callback in callbackMap under the caller's
 * request code, which travels through the billing flow; onActivityResult forwards results to the
 * helper, onIabPurchaseFinished receives the same code, and the stored callback gets "notify" with
 * the result message and response code. onDestroy disposes the helper and nulls it.
 */
package de.syritia.haxe.android.inapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.android.vending.util.IabException;
import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.android.vending.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

import org.velritor.nme.HaxeObject;

/**
 * Serves as both the setup listener and the purchase listener for its own helper, so
 * startSetup(this) and the launch calls that pass this report back into this class.
 */
public class InAppPurchaseActivity extends FragmentActivity implements
	IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

	/** Constant for matching SKU with IabHelper.java query/purchase requests */
	public static final String TYPE_INAPP = "inapp";
	public static final String TYPE_SUBSCRIPTION = "subs";
	/**
	 * Response code sent to the Haxe callback when a purchase cannot start because the helper
	 * throws IllegalStateException; it is defined here rather than taken from an IabResult.
	 */
	public static final int RESPONSE_PURCHASE_ALREADY_IN_PROGRESS = -1;

	private static final String TAG = "InAppPurchaseActivity";

	private IabHelper billingHelper;

	/** True if current purchase was initiated by this app */
	protected boolean purchasePending = false;
	/**
	 * Haxe callbacks keyed by purchase request code. Each entry is added in purchaseItem and
	 * removed when that purchase fails to start or finishes; a second purchase with the same code
	 * replaces the earlier callback.
	 */
	private Map<Integer, HaxeObject> callbackMap;

	/**
	 * Sets up the In-App Billing helper.
	 * 
	 * @param savedInstanceState
	 *            Bundle with activity saved
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_NO_TITLE);

        callbackMap = new HashMap<Integer, HaxeObject>();

		//Sets up billing for Google Play
		billingHelper = new IabHelper(this, null);

		// Setup completes asynchronously in onIabSetupFinished, and purchaseItem depends on it
		// having succeeded.
		billingHelper.startSetup(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the helper before the superclass teardown; afterwards billingHelper is null,
		// which purchaseItem checks for.
		disposeBillingHelper();
		super.onDestroy();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
        // A failed setup is only logged; no Haxe callback hears of it, so later queries and
        // purchases are still attempted.
        if (result.isSuccess()) {
            Log.v(TAG, "In-app Billing set up" + result);
        }
        else {
            Log.v(TAG, "Problem setting up In-app Billing: " + result);
        }
	}

    /**
     * Looks up one SKU without blocking and answers through the callback's "call" method with
     * three values. On success these are title, description and price. A failed query sends
     * "ERROR#" plus the response code (response 6 gives "ERROR#6"), the message and null. A
     * successful query without details for this SKU sends "ERROR" and a fixed message. A null
     * callback suppresses the answer.
     */
    public void queryProductDetailsAsync(final String sku, String productType, final HaxeObject callback) {
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Log.e(TAG, "Error while querying prodcut data async " + result);
                    if(callback != null) {
                        callback.call3("call", "ERROR#" + result.getResponse(), result.getMessage(), null);
                    }
                }
                else {
                    Log.v(TAG, "Query finished: " + result.getMessage());

                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                    if (skuDetails != null) {
                        if(callback != null) {
                            callback.call3("call", skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice());
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.call3("call", "ERROR", "Missing sku details!", null);
                        }
                    }
                }
            }
        };

        // The helper takes the product type first and the SKU second, the reverse of this method's
        // parameter order.
        billingHelper.queryProductDetailsAsync(productType, sku, mQueryFinishedListener);
    }
	
	/**
	 * Retrieve all product data for a given item.
	 * 
	 * @param key
	 *            Key associated with item
	 * @param productType
	 *            Designates whether item is subscription or normal product
	 * @return inventory with the product data, or null if the query failed
	 */
	public Inventory queryProductDetails(String key, String productType) {
		Inventory result = null;

		try {
			// Runs synchronously: the call returns only once the helper has a result or has
			// thrown.
			result = billingHelper.queryProductDetails(productType, key);
		} catch (IabException e) {
			Log.e(TAG, "Error while querying prodcut data: " + e);
		}

		return result;
	}

	/**
	 * Returns the helper's inventory of owned items, or null when the query throws, so callers
	 * must check for null.
	 */
	public Inventory restorePurchasedItems() {
		Inventory result = null;

		try {
			result = billingHelper.queryInventory(false, null, null);
		} catch (IabException e) {
			Log.e(TAG, "Error while restoring purchased items: " + e);
		}

		return result;
	}

	/**
	 * Starts a purchase whose outcome arrives later in onIabPurchaseFinished. id is both the
	 * request code for the flow and the key that links that outcome back to callback. For example,
	 * id 1001 with type "subs" stores the callback under 1001 and launches the subscription flow;
	 * the finished purchase with code 1001 then finds it again.
	 */
	public void purchaseItem(String key, String productType, int id, String extraData, HaxeObject callback) {

		Log.v(TAG, "Purchase: " + key + " type: " + productType + "requestCode:" + id);
		// Flag and callback are set before the launch call, so they are in place when the result
		// comes back; the unknown-type and in-progress paths below undo both.
		purchasePending = true;
		callbackMap.put(id, callback);

		// Start purchase flow in Google Play billing.  Can only
		// be called after successful response back from
		// startSetup and on the same thread.  Otherwise,
		// exception will be thrown.
		
		try {
			if (TYPE_SUBSCRIPTION.equals(productType)) {
				if (null != billingHelper) {
					billingHelper.launchSubscriptionPurchaseFlow(this, key,
							id, this, extraData);
				} else {
					Log.e(TAG, "billingHelper is null");
				}
			} else if (TYPE_INAPP.equals(productType)) {
				if (null != billingHelper) {
					billingHelper.launchPurchaseFlow(this, key, id, this, extraData);
				} else {
					Log.e(TAG, "billingHelper is null");
				}

			} else {
				// Unknown types never launch a flow, so the entry is dropped and the Haxe side is
				// notified with code 6.
				Log.e(TAG, "Unknown type: " + productType + " for: " + key);
	        	
				callbackMap.remove(id);
				if(callback != null) {
					callback.call2("notify", "Unknown product type "+productType , 6);
				}
				else {
					Log.e(TAG, "Missing callback for :" + id);
				}

				purchasePending = false;
			}
		}
		catch (IllegalStateException e ) {
			// The caller receives RESPONSE_PURCHASE_ALREADY_IN_PROGRESS (-1) here instead of a
			// billing response code.
			Log.w(TAG, "Async Operation in progress, ignore request");
			callbackMap.remove(id);
			purchasePending = false;
			if(callback != null) {
				callback.call2("notify", "Async Operation in progress, ignore request", RESPONSE_PURCHASE_ALREADY_IN_PROGRESS);
			}
			else {
				Log.e(TAG, "Missing callback for :" + id);
			}
		}
	
	}

	
	@Override
	protected void onActivityResult(int id, int resultCode, Intent data) {
		
		// Forwarding to the helper is how results of flows launched in purchaseItem reach
		// onIabPurchaseFinished.
		super.onActivityResult(id, resultCode, data);
		// Let In-App Billing library deal with Android response codes
		billingHelper.handleActivityResult(id, resultCode, data);
	}

	/**
	 * id is the request code given to purchaseItem, so it selects the Haxe callback stored there.
	 */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info, int id) {
		// Purchase flow has finished, so it is no longer pending
		purchasePending = false;

		if (result.isFailure()) {
			dealWithPurchaseFailed(result, id);
		} else {
			dealWithPurchaseSuccess(result, info, id);
		}
	}

	/**
	 * Takes the callback out of the map and passes the result message and response code to its
	 * "notify" method. The entry is removed even when the stored value is null, so a repeated
	 * result for the same code finds nothing.
	 */
	protected void dealWithPurchaseFailed(IabResult result, int id)
	{
		Log.v(TAG, "Error purchasing: " + result + " requestCode: " + id);
		HaxeObject hxObj = callbackMap.get(id);
		callbackMap.remove(id);
		if(hxObj != null) {
			hxObj.call2("notify",result.getMessage() , result.getResponse());
		}
		else {

			Log.e(TAG, "Missing callback for :" + id);
		}
	}

	/**
	 * Reports the same way as dealWithPurchaseFailed, so the Haxe side tells success from failure
	 * only by the response code; info does not reach it.
	 */
	protected void dealWithPurchaseSuccess(IabResult result, Purchase info, int id)
	{
		Log.v(TAG, "Item purchased: " + result + " requestCode: " + id);

		HaxeObject hxObj = callbackMap.get(id);
		callbackMap.remove(id);
		if(hxObj != null) {
			hxObj.call2("notify",result.getMessage() , result.getResponse());

		}
		else {
			Log.e(TAG, "Missing callback for :" + id);
		}
	}

	/**
	 * Disposes the IabHelper and releases the reference to it.
	 */
	private void disposeBillingHelper() {
		if (null != billingHelper) {
			billingHelper.dispose();
		}
		billingHelper = null;
	}



}
