/*
 * Defines the billing and location contract the UI drives. The UI starts purchases or
 * subscriptions, queries product ids and requests a location, then observes LiveData for status,
 * purchase results, products and location. Implementations keep the Activity given to the
 * constructor. Status and PurchaseInfo are plain holders whose fields only classes in this package
 * can fill.
 */
package ru.quavinia.android.repository;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import ru.quavinia.android.data.SavePushStatus;
import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

public abstract class PayInfoController {

    /**
     * resultCode comes before requestCode here, the reverse of Activity.onActivityResult.
     */
    public abstract void handleActivityResult(Context context, int resultCode, int requestCode, Intent data);

    public abstract void startPurchase(String productId);

    public abstract int getStatusCode();

    public abstract boolean isAvailable();

    public abstract LiveData<Status> getStatus();

    public abstract LiveData<Pair<GpsStatus, Location>> getLocation();

    public abstract LiveData<PurchaseInfo> getPurchaseInfo();

    public abstract MutableLiveData<SavePushStatus> getPushStatus();

    public abstract LiveData<ResponseSkus> getSkus();

    public abstract LiveData<PurchaseInfo> getPurchaseResult();

    public abstract void purchase(String productId, String invoiceId);

    public abstract void purchaseSubscription(String productId, String invoiceId);

    public abstract void connect();

    public abstract void querySkus(List<String> skuList);

    public abstract void requestLocation(JsLoveApp.LocationTimeout timeout);

    public abstract void disconnect();

    /**
     * Fields are package-private and have no setters, so only classes in this package can set
     * them.
     */
    public static class Status {

        State state;
        int code;
        String message;

        public int getCode() { return code; }

        public String getMessage() {
            return message;
        }

        public State getState() {
            return state;
        }
    }

    public enum State {
        DISCONNECTED, READY, PROCESSING, USER_CANCELED, SUCCESS, ERROR, UNAVAILABLE,
        NETWORK_ERROR, LAUNCH_BILLING_FLOW_ERROR
    }

    public static class PurchaseInfo {
        String orderId;
        String productId;
        String packageName;
        String purchaseToken;
        /**
         * Boxed, so it stays null until a time is set.
         */
        Long purchaseTime;
        String price;
        String signature;

        public String getSignature() {
            return signature;
        }

        public String getProductId() {
            return productId;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getOrderId() {
                return orderId;
            }

        public String getPrice() {
            return price;
        }

        public Long getPurchaseTime() { return purchaseTime; }

        public String getPurchaseToken() {
            return purchaseToken;
        }
    }


    /**
     * Public and mutable; subclasses pass it to billing calls that take an Activity.
     */
    public Activity activity;

    public PayInfoController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plain case-sensitive substring test: "monthly_premium_1" counts, "Premium_1" does not. A
     * null id throws NullPointerException.
     */
    public static boolean isPremiumSku(String skuId) {
        return skuId.contains("premium");
    }
}
