/*
 * Publishes pairs of GpsStatus and Location from the fused location provider while the LiveData
 * has observers. onActive checks device location settings. On success, and if fine or coarse
 * permission is held, it requests updates on the main looper and starts a one-shot timeout timer.
 * Each location result cancels the timer, stores the fix in a static field shared by all
 * instances, and then handleLocation decides one of three things: emit it if its age is within
 * maxAge, restart the timer if it is stale, or emit an error if there is none. When the timer
 * fires, handleTimeoutLocation makes the same decision on the timer thread and posts its output to
 * the main thread. onInactive stops the updates and the timer.
 */
package ru.quavinia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Timer;
import java.util.TimerTask;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.ui.JsLoveApp;
import ru.quavinia.android.vo.GpsStatus;

public class LocationLiveData extends LiveData<Pair<GpsStatus, Location>> {

    private Activity activity;
    private Context context;

    /**
     * Assigned only in the settings success callback, just before updates are requested. The two
     * error deliveries dereference it, and they are reached only through callbacks registered
     * after that assignment.
     */
    FusedLocationProviderClient fusedClient;

    private FusedLocationProviderClient locationClient = null;
    private final LocationRequest locationRequest;
    /**
     * Timeout in milliseconds. -1 disables the timer, and only a positive getTimeout() replaces
     * it.
     */
    private long timerTimeout = -1;
    /**
     * Freshness limit in milliseconds. Example: with maxAge 5000, a fix 3000 ms old is emitted,
     * while one 7000 ms old restarts the timer. At the default 0, only a fix with age 0 or less
     * passes, and a stale fix emits nothing and starts no timer.
     */
    private long maxAge = 0;
    /**
     * Changed only when getAccuracy() is non-null. It chooses PRIORITY_HIGH_ACCURACY instead of
     * PRIORITY_LOW_POWER.
     */
    private boolean highAccuracy = false;
    Timer timer = null;

    /**
     * Static, so it outlives this instance and its inactive periods. A new instance can judge and
     * emit a fix that an earlier instance received.
     */
    private static Location lastLocation;

    /**
     * interval is the desired update interval in milliseconds. A fastest interval of 0 lets
     * updates requested by other clients arrive at any rate.
     */
    public LocationLiveData(Activity activity, Context context, int interval, JsLoveApp.LocationTimeout locationTimeout) {
        this.activity = activity;
        this.context = context;

        if (locationTimeout != null) {
            maxAge = locationTimeout.getAge();
            if (locationTimeout.getAccuracy() != null) {
                highAccuracy = locationTimeout.getAccuracy();
            }
            if (locationTimeout.getTimeout() > 0) {
                timerTimeout = locationTimeout.getTimeout();
            }
        }

        int priority = LocationRequest.PRIORITY_LOW_POWER;
        if (highAccuracy) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }

        locationRequest = LocationRequest.create()
                .setPriority(priority)
                .setInterval(interval)
                .setFastestInterval(0);

        Log.d(LocationLiveData.class.getSimpleName(), "-----------> LocationLiveData() timerTimeout = " + timerTimeout);
    }

    private FusedLocationProviderClient getLocationClient() {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        return locationClient;
    }

    /**
     * Runs on the main looper via onLocationResult. Emission is still posted through the
     * main-thread executor rather than done inline.
     */
    private void handleLocation() {
        Log.d(LocationLiveData.class.getSimpleName(), "---------> handleLocation: " + lastLocation);
        if (lastLocation != null) {
            long locationAgeLong = System.currentTimeMillis() - lastLocation.getTime();
            Log.d(LocationLiveData.class.getSimpleName(), "----------> locationAge = " + locationAgeLong);
            Log.d(LocationLiveData.class.getSimpleName(), "--------------> max_age = " + maxAge);

            if (locationAgeLong <= maxAge) {
                Log.d(LocationLiveData.class.getSimpleName(), "---------> return lastLocation");
                AppExecutors.getInstance().mainThread().execute(() -> deliverLastLocation());
            } else {
                // When maxAge is 0, a stale fix leaves the current value unchanged.
                if (maxAge > 0) {
                    Log.d(LocationLiveData.class.getSimpleName(), "---------> return NULL, lastLocation is too old");
                    startTimer();
                }
            }
        } else {
            Log.d(LocationLiveData.class.getSimpleName(), "---------> return NULL, lastLocation is null");
            AppExecutors.getInstance().mainThread().execute(() -> deliverError());
        }
    }

    /**
     * Same decision as handleLocation, but it runs on the Timer's background thread. Every
     * emission is posted to the main thread because LiveData.setValue must run there. If no fix
     * ever arrived, it reports ERROR_AFTER_TIMER and not ERROR.
     */
    private void handleTimeoutLocation()
    {
        if (lastLocation != null) {
            long locationAgeLong = System.currentTimeMillis() - lastLocation.getTime();
            Log.d(LocationLiveData.class.getSimpleName(), "----------> locationAge = " + locationAgeLong);
            Log.d(LocationLiveData.class.getSimpleName(), "--------------> max_age = " + maxAge);

            if (locationAgeLong <= maxAge) {
                Log.d(LocationLiveData.class.getSimpleName(), "---------> return lastLocation");
                AppExecutors.getInstance().mainThread().execute(() -> deliverLocationAfterTimeout());
            } else {
                if (maxAge > 0) {
                    Log.d(LocationLiveData.class.getSimpleName(), "---------> return NULL, lastLocation is too old");
                    startTimer();
                }
            }
        } else {
            Log.d(LocationLiveData.class.getSimpleName(), "---------> return NULL, lastLocation is null");
            AppExecutors.getInstance().mainThread().execute(() -> deliverErrorAfterTimer());
        }
    }

    private void deliverLastLocation() {
        setValue(Pair.create(GpsStatus.ENABLED, lastLocation));
    }

    /**
     * Emits ERROR and stops this callback's updates, so no further results arrive until onActive
     * requests them again.
     */
    private void deliverError() {
        setValue(Pair.create(GpsStatus.ERROR, null));
        fusedClient.removeLocationUpdates(locationCallback);
    }

    private void deliverLocationAfterTimeout() {
        setValue(Pair.create(GpsStatus.ENABLED, lastLocation));
    }

    private void deliverErrorAfterTimer() {
        setValue(Pair.create(GpsStatus.ERROR_AFTER_TIMER, null));
        fusedClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Schedules one run of handleTimeoutLocation after timerTimeout ms on a new Timer thread. It
     * does nothing when the timeout is -1.
     */
    private void startTimer() {
        if (this.timerTimeout > -1) {
            Log.d(LocationLiveData.class.getSimpleName(), "------------> start location timer");
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   Log.d(LocationLiveData.class.getSimpleName(), "---------> gps: setError from Timer");
                                   handleTimeoutLocation();
                               }
                           },
                    this.timerTimeout);
        }
    }

    /**
     * Nulling the field lets the next startTimer create a fresh Timer, since a cancelled Timer
     * cannot schedule again.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            Log.d(LocationLiveData.class.getSimpleName(), "onLocationAvailability: " + locationAvailability.toString() + " | lastLocation = " + lastLocation);

            // Reports availability together with whatever fix is stored, which may be null or
            // stale.
            setValue(Pair.create(
                    locationAvailability.isLocationAvailable() ? GpsStatus.ENABLED : GpsStatus.DISABLED,
                    lastLocation));
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result without a last location keeps the previously stored fix.
            if (locationResult.getLastLocation() != null) {
                lastLocation = locationResult.getLastLocation();
            }
            Log.d(LocationLiveData.class.getSimpleName(), "onLocationResult: " + lastLocation);
            // Cancelling first means a new result resets any pending timeout. handleLocation may
            // then start a fresh one if the fix is stale.
            cancelTimer();
            handleLocation();
        }
    };

    @Override
    protected void onActive() {
        super.onActive();
        // The settings check uses the same request as the updates, so its priority decides what
        // must be enabled.
        LocationSettingsRequest.Builder settings = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient locationSettings = LocationServices.getSettingsClient(context);

        Task<LocationSettingsResponse> task = locationSettings.checkLocationSettings(settings.build());

        // Registering with the activity removes the listener when that activity stops.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Location settings are satisfied, but we still need to
                // check for ACCESS_FINE/COARSE_LOCATION permission
                Log.d(LocationLiveData.class.getSimpleName(), "onSuccess");

                fusedClient = getLocationClient();

                // Either permission is enough. With neither, the method returns without requesting
                // updates or emitting any value.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                    Log.e(LocationLiveData.class.getSimpleName(), "-------------> ACCESS_LOCATION permission error ! < return");
                    return;
                }
                Log.d(LocationLiveData.class.getSimpleName(), "--------> requestLocationUpdates()");
                // The main looper delivers callbacks on the main thread, where setValue in
                // onLocationAvailability is allowed.
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

                Log.d(LocationLiveData.class.getSimpleName(), "-----------> locationTimeout #2 = " + timerTimeout);
                // If no location result arrives within timerTimeout ms, handleTimeoutLocation
                // reports on the stored fix or an error.
                startTimer();
            }
        });

        // When settings are not satisfied, no updates are requested, so ERROR is the only value
        // this activation emits.
        task.addOnFailureListener(activity, new OnFailureListener() {

            private void reportError() {

                setValue(Pair.create(GpsStatus.ERROR, null));
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d(LocationLiveData.class.getSimpleName(), "------------> onFailure: e = " + exception.getMessage() + " | e = " + exception);
                Log.d(LocationLiveData.class.getSimpleName(), "---------> gps: setError from FailureListener");
                AppExecutors.getInstance().mainThread().execute(() -> reportError());

            }
        });

        Log.d(LocationLiveData.class.getSimpleName(), "onActive: ");
    }

    /**
     * Stops updates from the same lazily created client used in onActive, and a pending timer;
     * onActive starts both again.
     */
    @Override
    protected void onInactive() {
        super.onInactive();
        getLocationClient().removeLocationUpdates(locationCallback);
        cancelTimer();
        Log.d(LocationLiveData.class.getSimpleName(), "onInactive: ");
    }
}
