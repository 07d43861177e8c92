/*
 * Builds BillingViewModel for ViewModelProvider from the activity, context and preferences given
 * to this factory, and throws IllegalArgumentException for any other requested class.
 */
package ru.quavinia.android.ui

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.quavinia.android.utils.AppPreferences

class BillingViewModelFactory(
        private val activity: Activity,
        private val context: Context,
        private val preferences: AppPreferences
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself, and
        // the cast below holds in that case too.
        return if (modelClass.isAssignableFrom(BillingViewModel::class.java)) {
            BillingViewModel(
                activity,
                context,
                preferences
            ) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
