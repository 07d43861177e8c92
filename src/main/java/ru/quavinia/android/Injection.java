/*
 * Supplies ViewModelProvider factories. The no-argument factory builds a SubmitStageViewModel
 * whatever class is requested. The activity overload hands construction to BillingViewModelFactory
 * with the activity, its application context and the shared preferences.
 */
package ru.quavinia.android;

import android.app.Activity;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ru.quavinia.android.ui.BillingViewModelFactory;
import ru.quavinia.android.ui.login_phased.models.SubmitStageViewModel;
import ru.quavinia.android.utils.AppPreferences;

/**
 * Builds the view model factories.
 */
public class Injection {

    public static ViewModelProvider.Factory provideViewModelFactory() {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                return (T) new SubmitStageViewModel(AppPreferences.getInstance());
            }
        };
    }

    /**
     * AppPreferences.init has already run in App.onCreate before any activity can reach this.
     */
    public static ViewModelProvider.Factory provideViewModelFactory(Activity activity) {
        return new BillingViewModelFactory(activity, activity.getApplicationContext(), AppPreferences.getInstance());
    }
}
