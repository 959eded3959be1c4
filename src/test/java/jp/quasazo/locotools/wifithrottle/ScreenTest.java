/*
 * Base for screen tests. It opens activities through Robolectric and tracks them, and it starts
 * connects through the connect screen. Because sockets answer on other threads, waits alternate
 * between idling the main looper and sleeping in real time. After each test, takeDown destroys the
 * screens still open, closes the static socket, clears the slot and closes the Controller. This
 * keeps the next test in the same JVM from inheriting that state. Subclasses set olc whenever they
 * start a Controller.
 */
package jp.quasazo.locotools.wifithrottle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import olc.Controller;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Opens the app's screens as Robolectric hosts them, against the controller stand-in, and takes them down. */
public abstract class ScreenTest {
    /**
     * Null when a test starts no Controller; takeDown checks for that.
     */
    protected Controller olc;
    /**
     * Every screen opened through open(), so takeDown can destroy those still alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The preferences that both screens keep their settings in. */
    protected static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    protected WiFiThrottle openConnectScreen() {
        // A null intent opens the screen as the launcher would.
        return open(WiFiThrottle.class, null).get();
    }

    protected static void tapConnect(WiFiThrottle screen, String host, String port) {
        ((TextView) screen.findViewById(R.id.editText1)).setText(host);
        ((TextView) screen.findViewById(R.id.editText2)).setText(port);
        screen.findViewById(R.id.button1).performClick();
    }

    /** Types host and port, taps connect and waits until the progress dialog closes; returns the intent started. */
    protected Intent connect(WiFiThrottle screen, String host, String port) throws Exception {
        tapConnect(screen, host, port);
        return awaitConnect(screen);
    }

    /** Waits until the progress dialog that a connect shows closes; returns the intent started, if any. */
    protected static Intent awaitConnect(WiFiThrottle screen) throws Exception {
        // The latest dialog must be a showing progress dialog, so input that fails validation,
        // which shows an alert instead, fails here.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // Null when the connect failed; the call also consumes the intent.
        return shadowOf(screen).getNextStartedActivity();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String alertMessage() {
        // Only the newest alert counts, so it must be read right after the action that shows it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s. Idling comes first so that results already posted
        // run before each check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @After
    public void takeDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            // Screens a test already destroyed itself are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (WiFiThrottle.m_Socket != null) {
            WiFiThrottle.m_Socket.close();
            WiFiThrottle.m_Socket = null;
        }
        // -1 is the value that marks no slot held.
        DriveActivity.m_nSlot = -1;
        if (olc != null) {
            olc.close();
        }
    }
}
