/*
 * Starts the account API server as a separate Java process on a free local port and collects its
 * output lines in a queue, where the codes it sends by SMS appear. Before each test, an
 * AppCompatActivity hosts MainRegistrationFragment, stage 1 is shown with phone and code
 * arguments, and the test waits until the server's status turns the screen to phone entry. Tests
 * then press buttons, type digits and poll with await until the view changes that the server's
 * replies cause.
 */
package ru.quavinia.android.ui.login_phased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.dating.R;

/**
 * The phone code screen hosted in MainRegistrationFragment, against the stand-in account API
 * server from stubs/, started here on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeConfirmTest {

    /**
     * Must match the phone in the SMS pattern of the first test.
     */
    private static final String PHONE = "+79990001122";
    private static Process server;
    private static int port;
    /**
     * Filled by the reader thread; startServer takes the first line as the sign the server is up,
     * and later lines are read as SMS messages.
     */
    private static final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();

    private CodeConfirmFragment screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the socket is closed so the server can
        // bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The java launcher runs a .java path as a single-file source program; the path is
        // relative, so tests must start in the project folder. Error output is merged so it also
        // lands in the queue.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("stubs/server/AccountApiServer.java").getAbsolutePath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM running after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Up to 60 seconds for any output line; its content is not checked.
        String first = serverLines.poll(60, TimeUnit.SECONDS);
        assertNotNull("server did not start", first);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Up to 500 tries with 10 ms sleeps, about 5 seconds, idling the main looper each time so that
     * callbacks posted from network threads run.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Before
    public void showScreen() throws Exception {
        // The server URL must point at the local port before the screen is built.
        AppPreferences.getInstance().setServerUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainRegistrationFragment main = new MainRegistrationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();

        Bundle args = new Bundle();
        args.putString("userName", "Ann");
        args.putString("userPhone", PHONE);
        args.putString("type", "sms");
        args.putInt("codeLength", 4);
        MainRegistrationFragment.showStage(1, args);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment in registration_container is the code screen once the stage change has been
        // idled.
        screen = (CodeConfirmFragment) main.getChildFragmentManager().findFragmentById(R.id.registration_container);
        // no code is pending yet, so the server's status turns the screen to phone entry
        await(() -> screen.enterPhoneLayout.getVisibility() == View.VISIBLE);
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Empties the boxes from last to first, then fills them with one digit each from first to
     * last; "123456" fills six boxes.
     */
    private void enterCode(String code) {
        for (int i = code.length() - 1; i >= 0; i--) {
            screen.codeEditTexts.get(i).setText("");
        }
        for (int i = 0; i < code.length(); i++) {
            screen.codeEditTexts.get(i).setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void requestedCodeConfirmsAndAWrongCodeShowsTheServerError() throws Exception {
        assertEquals(PHONE, screen.phoneEditText.getText().toString());
        screen.getCodeButton.performClick();
        String sms = serverLines.poll(30, TimeUnit.SECONDS);
        // The server line holds the phone and a four-digit code followed by a space; group 1 is
        // the code.
        Matcher matcher = Pattern.compile("SMS to \\+79990001122: (\\d{4}) ").matcher(sms);
        assertTrue(sms, matcher.find());
        String code = matcher.group(1);
        await(() -> screen.codeConfirmLayout.getVisibility() == View.VISIBLE);
        assertEquals(4, screen.codeEditTexts.size());

        // Always differs from the real code: "2222" when the real one is "1111".
        String wrong = code.equals("1111") ? "2222" : "1111";
        enterCode(wrong);
        await(() -> screen.codeErrorView.getVisibility() == View.VISIBLE);
        assertEquals("Wrong confirmation code", screen.codeErrorView.getText().toString());
        // The registration stage reaches 2 only once the right code is entered.
        assertNotEquals(2, AppPreferences.getInstance().getRegistrationStage());

        enterCode(code);
        await(() -> AppPreferences.getInstance().getRegistrationStage() == 2);
        assertEquals(2, AppPreferences.getInstance().getRegistrationStage());
    }

    @Test
    public void aSixDigitCodeGoesToTheServer() throws Exception {
        // another phone, so that its pending code does not reach the other tests
        screen.phoneEditText.setText("+79990003344");
        screen.getCodeButton.performClick();
        assertNotNull(serverLines.poll(30, TimeUnit.SECONDS));
        await(() -> screen.codeConfirmLayout.getVisibility() == View.VISIBLE);
        Bundle args = new Bundle();
        args.putInt("codeLength", 6);
        MainRegistrationFragment main = (MainRegistrationFragment) screen.getParentFragment();
        // A fresh stage 1 with codeLength 6 replaces the screen, so screen is looked up again.
        MainRegistrationFragment.showStage(1, args);
        shadowOf(Looper.getMainLooper()).idle();
        screen = (CodeConfirmFragment) main.getChildFragmentManager().findFragmentById(R.id.registration_container);
        assertEquals(6, screen.codeEditTexts.size());

        // The server has sent no such code, so it answers with its error.
        enterCode("123456");
        await(() -> screen.codeErrorView.getVisibility() == View.VISIBLE);
        assertEquals("Wrong confirmation code", screen.codeErrorView.getText().toString());
    }

    @Test
    public void aRestartedOrClosedCountdownStops() {
        // Each startTimer must cancel the previous Timer, and removing the fragment must cancel
        // the last one.
        AppPreferences.getInstance().setTimerSeconds(60);
        screen.startTimer();
        Timer first = screen.timer;
        screen.startTimer();
        assertStopped(first);
        Timer second = screen.timer;
        screen.getParentFragmentManager().beginTransaction().remove(screen).commitNow();
        assertStopped(second);
    }

    /**
     * A cancelled java.util.Timer throws IllegalStateException on schedule; a running one accepts
     * the empty task and the test fails.
     */
    private static void assertStopped(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void emptyPhoneShowsTheInvalidPhoneError() {
        screen.phoneEditText.setText("");
        screen.getCodeButton.performClick();
        assertEquals(View.VISIBLE, screen.phoneErrorView.getVisibility());
        // An empty phone is refused on the screen with invalid_phone, which the server never sees.
        assertEquals(screen.getString(R.string.invalid_phone), screen.phoneErrorView.getText().toString());
    }

    @Test
    public void supportLinkOpensFeedback() {
        screen.supportView.performClick();
        // The started activity is only recorded by the shadow, so its class is read from the
        // intent.
        Intent opened = shadowOf(screen.getActivity()).getNextStartedActivity();
        assertEquals("ru.quavinia.android.ui.feedback.FeedbackCategoriesUnauthActivity", opened.getComponent().getClassName());
    }
}
