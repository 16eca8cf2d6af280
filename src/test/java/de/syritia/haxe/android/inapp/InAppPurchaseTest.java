/*
 * Robolectric tests for in-app billing, driven through the main activity used as an
 * InAppPurchaseActivity. Each test builds and sets up the activity through a controller so that
 * later lifecycle steps such as destroy can be driven. A GameLayer recorder is passed as the
 * callback for queries and purchases. Here queries find nothing, and purchases end with an
 * unavailable result unless a test feeds in a result through onIabPurchaseFinished.
 */
package de.syritia.haxe.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.util.IabResult;
import com.android.vending.util.Purchase;
import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private ActivityController<MainActivity> controller;
    private InAppPurchaseActivity activity;
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, and getInstance then returns
        // that running instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = MainActivity.getInstance();
    }

    @Test
    public void setsUpBillingWhenCreated() {
        // Billing setup runs during creation and logs a line under the InAppPurchaseActivity tag.
        assertTrue(ShadowLog.getLogsForTag("InAppPurchaseActivity").stream().anyMatch(log -> log.msg.startsWith("In-app Billing set up")));
    }

    @Test
    public void productQueriesFindNothingForSale() {
        // The async query reports error 4 with a null detail, and neither the synchronous query
        // nor the restore holds details for the product.
        activity.queryProductDetailsAsync("motorhome.premium", InAppPurchaseActivity.TYPE_INAPP, gameLayer);
        GameLayer.idle(0);
        assertEquals("[call[ERROR#4, Item unavailable: no product is for sale., null]]", gameLayer.calls.toString());
        assertNull(activity.queryProductDetails("motorhome.premium", InAppPurchaseActivity.TYPE_INAPP).getSkuDetails("motorhome.premium"));
        assertNull(activity.restorePurchasedItems().getSkuDetails("motorhome.premium"));
    }

    @Test
    public void purchasesEndUnpaidOnceAndAPurchaseInProgressTurnsOthersAway() {
        // The second purchase is turned away with -1 because the first is still running. The third
        // is refused for its unknown type with 6 even while a purchase is running, so the type
        // check comes first. The first purchase ends last, with 3, after idling.
        activity.purchaseItem("motorhome.premium", InAppPurchaseActivity.TYPE_INAPP, 1, "", gameLayer);
        activity.purchaseItem("motorhome.year", InAppPurchaseActivity.TYPE_SUBSCRIPTION, 2, "", gameLayer);
        activity.purchaseItem("motorhome.x", "gift", 3, "", gameLayer);
        GameLayer.idle(0);
        assertEquals("[notify[Async Operation in progress, ignore request, -1], notify[Unknown product type gift, 6], "
                + "notify[Billing unavailable: nothing was bought., 3]]", gameLayer.calls.toString());

        // A second finish for request 1 after it has already ended adds nothing, so each purchase
        // is reported only once.
        activity.onIabPurchaseFinished(new IabResult(3, "again"), null, 1);
        assertEquals(3, gameLayer.calls.size());

        // Once the first purchase has ended, a new purchase is accepted again and ends with 3 like
        // the first.
        activity.purchaseItem("motorhome.year", InAppPurchaseActivity.TYPE_SUBSCRIPTION, 4, "", gameLayer);
        GameLayer.idle(0);
        assertEquals("notify[Billing unavailable: nothing was bought., 3]", gameLayer.calls.get(3));
    }

    @Test
    public void activityResultReachesTheHelperAndDestroyDisposesIt() {
        activity.purchaseItem("motorhome.premium", InAppPurchaseActivity.TYPE_INAPP, 5, "", gameLayer);
        // A cancelled activity result for request 5 goes to the billing helper, which ends that
        // purchase with 3.
        activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals("[notify[Billing unavailable: nothing was bought., 3]]", gameLayer.calls.toString());

        activity.purchaseItem("motorhome.premium", InAppPurchaseActivity.TYPE_INAPP, 6, "", gameLayer);
        // Destroying the activity while purchase 6 is pending disposes the helper, and that
        // purchase never reports.
        controller.pause().stop().destroy();
        GameLayer.idle(0);
        assertEquals(1, gameLayer.calls.size());
    }

    @Test
    public void paidPurchaseReachesTheCallback() {
        activity.purchaseItem("motorhome.premium", InAppPurchaseActivity.TYPE_INAPP, 7, "", gameLayer);
        // A successful result with a purchase for request 7 reaches the callback as code 0 with
        // its message.
        activity.onIabPurchaseFinished(new IabResult(0, "Purchased."), new Purchase(), 7);
        assertEquals("[notify[Purchased., 0]]", gameLayer.calls.toString());
    }
}
