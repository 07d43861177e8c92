/*
 * Each test sends a location call through the bridge with a callback name, then reads what the
 * page was sent back, either as parsed JSON via reply or as the raw script via lastScript. The
 * @Before turns location on in the shadow LocationManager, so settingsEnabled answers true unless
 * a test switches it off itself. Permission is absent until a test grants it on the shadow
 * application. Answers that arrive on the main looper are read only after idle or await.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.lifecycle.ViewModelProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * location.request, location.requestPermission and location.requestSettings through the bridge.
 */
public class LocationTest extends BridgeTestBase {

    @Before
    public void locationOn() {
        // Runs before every test, so location is on unless a test switches it off again.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @Test
    public void withoutPermissionTheAnswerIsNullWithFlags() throws Exception {
        // No location permission is granted yet, so the answer holds a null location and
        // permissionGranted false.
        call("location.request", "{}", "loc");
        JSONObject answer = reply("loc");
        assertTrue(answer.isNull("location"));
        assertFalse(answer.getBoolean("permissionGranted"));
        assertTrue(answer.getBoolean("shouldShowRequestPermission"));
        assertTrue(answer.getBoolean("settingsEnabled"));
    }

    @Test
    public void permissionRequestAnswersQueuedIds() throws Exception {
        call("location.requestPermission", "", "perm");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks for location with request code 5, and the result must be sent back
        // with that same code to reach the queued callback.
        assertEquals(5, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is made on the shadow application and also passed in the results array, so
        // that both a permission check and the delivered results report it granted.
        activity.onRequestPermissionsResult(5, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The reply is posted to the main looper, so nothing appears in lastScript until idle runs
        // it.
        idle();
        assertEquals("javascript:perm(true)", lastScript());
    }

    @Test
    public void settingsAnswerWhenTheScreenReturns() throws Exception {
        // Location is off when the call is made and on before the settings screen returns, so the
        // true answer shows that the state is read on return, not when the call is made.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        call("location.requestSettings", "", "set");
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, finishStarted(0, null).getAction());
        assertEquals("javascript:set(true)", lastScript());
    }

    @Test
    public void aRecreatedScreenReplacesTheOneTheViewModelHolds() throws Exception {
        // timeout 0 with a 60000 age leaves a request in flight while the activity is recreated.
        call("location.request", "{\"timeout\": 0, \"age\": 60000}", "loc");
        controller.recreate();
        AppWebActivity recreated = controller.get();
        // The ViewModel outlives recreation, so it must hold the new activity and not the
        // destroyed one.
        assertSame(recreated, new ViewModelProvider(recreated).get(BillingViewModel.class).getActivity());
    }

    @Test
    public void withPermissionTheFirstLocationValueAnswers() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("location.request", "{\"timeout\": 0, \"age\": 60000, \"accuracy\": true}", "loc");
        // The answer comes from another thread, so await idles the looper until the loc callback
        // shows up.
        await(() -> lastScript().startsWith("javascript:loc("));
        JSONObject answer = reply("loc");
        // The shadow location manager has no fix to give, so location is null even with permission
        // and settings on.
        assertTrue(answer.isNull("location"));
        assertTrue(answer.getBoolean("permissionGranted"));
        assertTrue(answer.getBoolean("settingsEnabled"));
    }
}
