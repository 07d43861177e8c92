/*
 * Checks the inapp bridge actions against the activity's pay-info controller. Actions that only
 * reply are read from the last loaded script. For buy, the test puts RecordingController into the
 * activity's payInfoController field, so each purchase is logged and then handed to the real
 * controller. statusCode decides whether an active-subscription dialog appears instead of a
 * purchase.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.quavinia.android.repository.XiaomiPayInfoController;
import ru.quavinia.dating.R;

/**
 * The in-app purchase calls through the bridge to the PayInfoController.
 */
public class InAppTest extends BridgeTestBase {

    /** Records the purchase calls that reach the controller; the rest is the app's own. */
    static class RecordingController extends XiaomiPayInfoController {
        /**
         * Each entry is the kind of purchase and then the product key, in call order, so the whole
         * list can be compared as one string.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned by getStatusCode; it stays 0 unless a test sets it, and 1 makes buy show the
         * dialog instead of purchasing.
         */
        int statusCode;

        RecordingController(Activity activity) {
            super(activity);
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public void purchase(String productKey, String productId) {
            calls.add("purchase " + productKey);
            super.purchase(productKey, productId);
        }

        @Override
        public void purchaseSubscription(String productKey, String productId) {
            calls.add("subscription " + productKey);
            super.purchaseSubscription(productKey, productId);
        }
    }

    @Test
    public void initIsAnsweredWithTheControllersSkus() throws Exception {
        call("inapp.init", "{\"skus\": [\"gold\", \"premium_month\"]}", "skus");
        // The default controller reports none of the requested skus here, so the skus array in the
        // reply is empty.
        assertEquals(0, reply("skus").getJSONArray("skus").length());
    }

    @Test
    public void queryPurchasesIsAnswered() throws Exception {
        call("inapp.queryPurchases", "", "query");
        // The reply to the purchase query here is an empty JSON object.
        assertEquals("javascript:query({})", lastScript());
    }

    @Test
    public void buyGoesToPurchaseOrSubscription() throws Exception {
        RecordingController controller = new RecordingController(activity);
        // Replaced after launch, so the bridge uses the recording controller for the calls that
        // follow.
        activity.payInfoController = controller;
        call("inapp.buy", "{\"product_id\": \"gold\", \"invoice_id\": \"inv1\"}", "buy");
        call("inapp.buy", "{\"product_id\": \"premium_month\", \"invoice_id\": \"inv2\"}", "buy");
        // gold goes to purchase and premium_month to subscription, and no dialog appears while
        // statusCode is 0.
        assertEquals("[purchase gold, subscription premium_month]", controller.calls.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("new_album_tag"));
    }

    @Test
    public void activeSubscriptionShowsTheDialogOnce() throws Exception {
        RecordingController controller = new RecordingController(activity);
        controller.statusCode = 1;
        activity.payInfoController = controller;
        call("inapp.buy", "{\"product_id\": \"premium_month\", \"invoice_id\": \"inv\"}", "buy");
        // With statusCode 1, buy shows the dialog under new_album_tag and calls neither purchase
        // method. A second buy while it is shown adds no second fragment.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("new_album_tag");
        call("inapp.buy", "{\"product_id\": \"premium_month\", \"invoice_id\": \"inv\"}", "buy");
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(0, controller.calls.size());

        // The control button opens a Google Play page with ACTION_VIEW and dismisses the dialog.
        dialog.getView().findViewById(R.id.control_button).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("play.google.com", opened.getData().getHost());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("new_album_tag"));

        call("inapp.buy", "{\"product_id\": \"premium_month\", \"invoice_id\": \"inv\"}", "buy");
        dialog = activity.getSupportFragmentManager().findFragmentByTag("new_album_tag");
        // The OK button only dismisses the dialog.
        dialog.getView().findViewById(R.id.ok_button).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("new_album_tag"));
    }
}
