package ru.quavinia.android.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import ru.quavinia.android.utils.AppPreferences
import ru.quavinia.android.utils.LocationLiveData
import ru.quavinia.android.vo.GpsStatus

/**
 * Holds an Activity and a Context for location lookups, so the lint check against keeping them in
 * a ViewModel is suppressed. A recreated activity replaces the one it holds.
 */
@SuppressLint("StaticFieldLeak")
class BillingViewModel internal constructor(
    activity: Activity,
    private val context: Context,
    private val preferences: AppPreferences
) : ViewModel() {

    var activity: Activity = activity
        set(value) {
            field = value
            // a location source made for the old activity is made again for the new one
            locationTimeout.value?.let { locationTimeout.value = it }
        }

    private val locationTimeout: MutableLiveData<JsLoveApp.LocationTimeout> = MutableLiveData()
    /**
     * Each new timeout replaces the previous location source with a fresh one. Nothing is emitted
     * before the first setLocationTimeout call.
     */
    private val location: LiveData<Pair<GpsStatus, Location?>> = Transformations.switchMap(locationTimeout) {
        return@switchMap createLocationLiveData(this, it)
    }

    fun querySkuDetails(skus: List<String>) {}

    fun queryPurchases() {}

    fun refreshPurchases() {}

    fun purchaseProduct(productId: String) {}

    fun purchaseItem(activity: Activity, sku: String, invoiceId: String) {}

    fun subscribeItem(activity: Activity, sku: String, invoiceId: String) {}

    override fun onCleared() {
        super.onCleared()
    }

    fun getLocation(): LiveData<Pair<GpsStatus, Location?>> {
        return location
    }

    fun setLocationTimeout(locationSettings: JsLoveApp.LocationTimeout) {
        // Setting value must happen on the main thread, and every call restarts the location
        // source.
        locationTimeout.value = locationSettings
    }

    private fun createLocationLiveData(
        billingViewModel: BillingViewModel,
        timeout: JsLoveApp.LocationTimeout
    ): LiveData<Pair<GpsStatus,Location?>> {
        return LocationLiveData(billingViewModel.activity, billingViewModel.context, 1, billingViewModel.locationTimeout.value)
    }
}
