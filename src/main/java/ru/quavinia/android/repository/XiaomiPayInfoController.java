/*
 * Implements the payment controller by delegating to a BillingViewModel taken from the host
 * activity, which must be a FragmentActivity. Purchases, subscriptions, purchase queries, product
 * lookups and location timeouts go straight to the view model, and location is observed from it.
 * Status, purchase info, push status and purchase result return a new MutableLiveData on each
 * call, and availability and status code are constants.
 */
package ru.quavinia.android.repository;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import ru.quavinia.android.Injection;
import ru.quavinia.android.data.SavePushStatus;
import ru.quavinia.android.ui.BillingViewModel;
import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

public class XiaomiPayInfoController extends PayInfoController {

    private static final String tag = XiaomiPayInfoController.class.toString();

    /**
     * Single product stream: querySkus posts to it, and getSkus returns this same object every
     * time.
     */
    MutableLiveData<ResponseSkus> skusLiveData;

    private BillingViewModel billingViewModel;

    public XiaomiPayInfoController(Activity activity) {
        super(activity);

        skusLiveData = new MutableLiveData<>();

        ViewModelProvider.Factory factory = Injection.provideViewModelFactory(activity);
        // The cast throws ClassCastException for an Activity that is not a FragmentActivity. The
        // view model is scoped to that activity, so controllers built for the same activity share
        // one instance.
        billingViewModel = ViewModelProviders.of((FragmentActivity) activity, factory)
                .get(BillingViewModel.class);
        billingViewModel.setActivity(activity);
    }

    @Override
    public void handleActivityResult(Context context, int resultCode, int requestCode, Intent data) {

    }

    @Override
    public void startPurchase(String productId) {
        billingViewModel.purchaseProduct(productId);
    }

    @Override
    public int getStatusCode() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        // Constant, whatever the view model's state.
        return false;
    }

    @Override
    public LiveData<Status> getStatus() {
        // A new object on every call, and this class posts nothing to it.
        return new MutableLiveData<>();
    }

    @Override
    public LiveData<Pair<GpsStatus, Location>> getLocation() {
        return billingViewModel.getLocation();
    }

    @Override
    public LiveData<PurchaseInfo> getPurchaseInfo() {
        return new MutableLiveData<>();
    }

    @Override
    public MutableLiveData<SavePushStatus> getPushStatus() {
        return new MutableLiveData<>();
    }

    @Override
    public LiveData<ResponseSkus> getSkus() {
        return skusLiveData;
    }

    @Override
    public LiveData<PurchaseInfo> getPurchaseResult() {
        return new MutableLiveData<>();
    }

    @Override
    public void purchase(String productId, String invoiceId) {
        billingViewModel.purchaseItem(activity, productId, invoiceId);
    }

    @Override
    public void purchaseSubscription(String productId, String invoiceId) {
        billingViewModel.subscribeItem(activity, productId, invoiceId);
    }

    @Override
    public void connect() {
        // connect only asks the view model to query purchases; disconnect likewise only asks it to
        // refresh them.
        billingViewModel.queryPurchases();
    }

    @Override
    public void querySkus(List<String> skuList) {
        // Posts an empty response first (no skus, null market), so observers see a cleared list
        // before the lookup. postValue delivers it on the main thread later.
        ResponseSkus responseSkus = new ResponseSkus();
        skusLiveData.postValue(responseSkus);
        billingViewModel.querySkuDetails(skuList);
    }

    @Override
    public void requestLocation(JsLoveApp.LocationTimeout timeout) {
        billingViewModel.setLocationTimeout(timeout);
    }

    @Override
    public void disconnect() {
        billingViewModel.refreshPurchases();
    }
}
