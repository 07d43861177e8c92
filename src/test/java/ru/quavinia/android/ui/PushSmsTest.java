/*
 * Each test calls the push or SMS bridge methods through BridgeTestBase and checks the script sent
 * back to the page. Push answers are compared with the token currently held by FirebaseMessaging.
 * SMS tests fake the SMS Retriever by sending its SMS_RETRIEVED broadcast themselves through
 * receiveSms. The consent flow is driven further through the shadow activity's started intents and
 * results.
 */
package ru.quavinia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ru.quavinia.android.utils.AppSignatureHelper;

/**
 * Push token and SMS code calls through the bridge.
 */
public class PushSmsTest extends BridgeTestBase {

    /**
     * getResult needs the token task to be complete already, so each read relies on the token
     * being ready at that moment.
     */
    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void permissionAnswersWithTheToken() throws Exception {
        call("pushNotification.permission", "", "push");
        // The token goes to the page as a quoted JSON string.
        assertEquals("javascript:push(\"" + token() + "\")", lastScript());
    }

    @Test
    public void requestPermissionAnswersTokenWhenGrantedAndNullWhenRefused() throws Exception {
        call("pushNotification.requestPermission", "", "denied");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:denied(null)", lastScript());

        // The second call is answered through the first request's code and permissions, so this
        // relies on the activity asking with the same request code each time.
        call("pushNotification.requestPermission", "", "granted");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("javascript:granted(\"" + token() + "\")", lastScript());
    }

    @Test
    public void resetDeletesTheToken() throws Exception {
        String before = token();
        call("pushNotification.resetPermission", "", "reset");
        // The reset answers from another thread, hence await before the exact comparison.
        await(() -> lastScript().startsWith("javascript:reset("));
        assertEquals("javascript:reset({})", lastScript());
        // After the token is deleted, getToken gives a different value from the one read before.
        assertNotEquals(before, token());
    }

    @Test
    public void settingsAnswerWhetherNotificationsAreOn() throws Exception {
        call("pushNotification.requestSettings", "", "settings");
        // finishStarted ends the opened screen with result code 0 and no data; the answer is still
        // true, so it comes from whether notifications are on, not from the result code.
        Intent opened = finishStarted(0, null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("javascript:settings(true)", lastScript());
    }

    /**
     * Builds the broadcast the SMS Retriever would send, with a SUCCESS status and the test's
     * extras, then idles so the receiver runs.
     */
    private void receiveSms(Intent extras) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtras(extras);
        activity.sendBroadcast(sms);
        idle();
    }

    @Before
    public void allowSmsBroadcasts() {
        // Granted before every test, so that broadcasts sent by the test itself hold the
        // permission the SMS receivers are registered with.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
    }

    @Test
    public void failureToStartIsAnErrorAndARetrievedSmsGivesTheCodeUntilStopped() throws Exception {
        call("smsRetriever.start", "", "sms");
        // Starting the retriever fails here and answers with an exception object, yet the receiver
        // stays registered under the same callback.
        await(() -> lastScript().startsWith("javascript:sms(null, {\"exception\":"));

        receiveSms(new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 4821 for login"));
        // The digits are taken from the message text: "Code 4821 for login" gives "4821".
        assertEquals("javascript:sms(\"4821\")", lastScript());

        call("smsRetriever.stop", "", "stop");
        assertEquals("javascript:stop({\"stopped\":true})", lastScript());
        receiveSms(new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 9999 for login"));
        // After stop, a second SMS sends nothing, so the last script is still the stop answer.
        assertEquals("javascript:stop({\"stopped\":true})", lastScript());
    }

    @Test
    public void consentModeReadsTheCodeAfterTheConsentScreen() throws Exception {
        call("otp.start", "", "otp");
        await(() -> lastScript().startsWith("javascript:otp(null, "));
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // In consent mode the broadcast carries the consent intent, which the activity starts for
        // a result instead of reading a message.
        receiveSms(new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), started.getAction());
        // Result code -1 is RESULT_OK; the code comes from the returned message: "2718 is your
        // code" gives "2718".
        shadowOf(activity).receiveResult(started, -1,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "2718 is your code"));
        idle();
        assertEquals("javascript:otp(\"2718\")", lastScript());
    }

    @Test
    public void hashIsTheAppSignatureHash() throws Exception {
        // The mutable package info lets the test set a signature, and the expected hash is
        // computed from it by AppSignatureHelper itself.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a")};
        String expected = new AppSignatureHelper(activity).getAppSignatures().get(0);
        assertEquals(11, expected.length());
        call("smsRetriever.hash", "", "hash");
        // JSONObject.quote builds the same quoted string the bridge is expected to send.
        assertEquals("javascript:hash(" + JSONObject.quote(expected) + ")", lastScript());
    }
}
