/*
 * Robolectric tests of the drive screen against a Controller that listens on loopback and records
 * every request line in `received`. Each test reaches the screen the way a user would: it connects
 * on the connect screen and then opens DriveActivity from the intent that connect started. The
 * tests tap widgets or send sensor readings, then check the protocol lines received and the widget
 * states. DriveActivity.m_nSlot and WiFiThrottle.m_Socket are static and shared between the two
 * screens, and ScreenTest.takeDown resets them. Timer and fast-clock behaviour is checked in real
 * time, by sleeping and then idling the main looper.
 */
package jp.quasazo.locotools.wifithrottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.time.LocalTime;

import olc.Controller;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest extends ScreenTest {
    /**
     * Controller of the last drive screen opened, kept so tests can pause, resume, recreate or
     * destroy it; open() also registers it for takeDown.
     */
    private ActivityController<DriveActivity> drive;

    /** Connects from the connect screen to a fresh stand-in and opens the drive screen it starts. */
    private DriveActivity openDrive(int fastClockRate, int slots) throws Exception {
        // Port 0 lets the OS pick a free port, which olc.port() reads back; a slot count of 0
        // makes every ALLOCSLOT answer -1.
        olc = new Controller(0, fastClockRate, "127.0.0.1", slots);
        Intent intent = connect(openConnectScreen(), "127.0.0.1", Integer.toString(olc.port()));
        drive = open(DriveActivity.class, intent);
        return drive.get();
    }

    /**
     * The Controller starts with no slots held, and ALLOCSLOT keeps the lowest free index, so the
     * first address acquired here always gets slot 0, hence the "... 0" lines the tests expect.
     */
    private DriveActivity acquire(String address) throws Exception {
        DriveActivity screen = openDrive(0, 8);
        ((TextView) screen.findViewById(R.id.editText1)).setText(address);
        screen.findViewById(R.id.button3).performClick();
        return screen;
    }

    private void assertSent(String line) {
        // The whole list is the failure message; the line may appear anywhere in it.
        assertTrue(olc.received.toString(), olc.received.contains(line));
    }

    private void assertLastSent(String line) {
        // Checks only the newest line, so it must be called right after the action that sends it.
        assertEquals(line, olc.received.get(olc.received.size() - 1));
    }

    private static void assertControlsEnabled(DriveActivity screen, boolean enabled) {
        // While no slot is held these controls are disabled and the address box is editable, and
        // the reverse holds once a slot is held.
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.checkSensor, R.id.seekBarSpeed, R.id.toggleF00, R.id.toggleF08}) {
            assertEquals(enabled, screen.findViewById(id).isEnabled());
        }
        assertEquals(!enabled, screen.findViewById(R.id.editText1).isEnabled());
    }

    /** Lets the 200 ms timer post at least once more and runs what it posted. */
    private static void tick() throws InterruptedException {
        // The sleep comes before idle() because idle() runs only what the timer has already
        // posted.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openSendsTitleAndShowsDefaultAddressWithControlsDisabled() throws Exception {
        DriveActivity screen = openDrive(0, 8);
        assertEquals("SETTITLE " + WiFiThrottle.m_ModelName, olc.received.get(0));
        assertEquals("3", text(screen, R.id.editText1));
        assertControlsEnabled(screen, false);
        tick();
        assertEquals("(倍速時計未使用)", screen.getTitle().toString());

        // Turning the device recreates the screen after the old one closed the shared socket.
        DriveActivity turned = drive.recreate().get();
        // After the recreate no slot is held, so the volume key must leave the speed at 0.
        turned.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, ((SeekBar) turned.findViewById(R.id.seekBarSpeed)).getProgress());
        assertControlsEnabled(turned, false);
    }

    @Test
    public void acquireReadsSlotStateAndReleaseFreesIt() throws Exception {
        DriveActivity screen = openDrive(0, 8);
        // A second client allocates address 5 (slot 0), sets speed 20 and turns F1 on, so the
        // screen must read this state back. Each readLine waits for the reply, so all three
        // requests are done before the socket closes.
        try (Socket other = new Socket("127.0.0.1", olc.port())) {
            Writer out = new OutputStreamWriter(other.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream()));
            for (String line : new String[] {"ALLOCSLOT 5", "SETSPEED 0 20", "SETFUNCTION 0 1 1"}) {
                out.write(line + "\r\n");
                out.flush();
                in.readLine();
            }
        }
        ((TextView) screen.findViewById(R.id.editText1)).setText("5");
        screen.findViewById(R.id.button3).performClick();
        // ALLOCSLOT returns the slot already holding address 5 instead of a new one, so the screen
        // gets slot 0.
        assertEquals(0, DriveActivity.m_nSlot);
        assertSent("GETSPEED 0");
        // Functions 0 to 8 of slot 0; the reply is "1" followed by one 0 or 1 per function, so F1
        // comes back as 1.
        assertSent("GETFUNCTION 0 0 1 2 3 4 5 6 7 8");
        assertEquals(20, ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).getProgress());
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggleF01)).isChecked());
        assertFalse(((ToggleButton) screen.findViewById(R.id.toggleF02)).isChecked());
        assertControlsEnabled(screen, true);
        assertEquals("解放", text(screen, R.id.button3));
        assertEquals(5, pref().getInt("address", 0));

        // The same button now releases the slot.
        screen.findViewById(R.id.button3).performClick();
        assertLastSent("FREESLOT 0");
        assertEquals(-1, DriveActivity.m_nSlot);
        assertControlsEnabled(screen, false);
        assertEquals("接続", text(screen, R.id.button3));
    }

    @Test
    public void acquireRejectsBadAddressAndRefusedAllocation() throws Exception {
        DriveActivity screen = openDrive(0, 0);
        // 10000 is above 9999, -1 is below 0 and "three" is not a number; none of them may reach
        // the controller.
        for (String address : new String[] {"10000", "-1", "three"}) {
            ((TextView) screen.findViewById(R.id.editText1)).setText(address);
            screen.findViewById(R.id.button3).performClick();
            assertEquals("指定されたアドレスが不正です。0から9999の範囲で指定してください。", alertMessage());
        }
        assertFalse(olc.received.toString(), olc.received.toString().contains("ALLOCSLOT"));

        ((TextView) screen.findViewById(R.id.editText1)).setText("9999");
        screen.findViewById(R.id.button3).performClick();
        assertLastSent("ALLOCSLOT 9999");
        assertEquals("アドレスの確保に失敗しました。", alertMessage());
        assertControlsEnabled(screen, false);
        // With 3 as the default, this passes only if the failed acquire saved no other address.
        assertEquals(3, pref().getInt("address", 3));
    }

    @Test
    public void seekBarAndVolumeKeysSetSpeed() throws Exception {
        DriveActivity screen = acquire("3");
        ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).setProgress(30);
        assertLastSent("SETSPEED 0 30");
        assertEquals("30", text(screen, R.id.textSpeed));
        // Each volume key moves the speed by 2: 30 goes to 32 and back to 30.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertLastSent("SETSPEED 0 32");
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertLastSent("SETSPEED 0 30");
        assertEquals("30", text(screen, R.id.textSpeed));
    }

    @Test
    public void reverseButtonReversesSlot() throws Exception {
        acquire("3").findViewById(R.id.button1).performClick();
        assertLastSent("REVERSE 0");
    }

    @Test
    public void stopButtonSetsSpeedZeroAndUnticksSensor() throws Exception {
        DriveActivity screen = acquire("3");
        ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).setProgress(40);
        // Ticking the sensor first shows that stop also unticks it, so tilting cannot start the
        // train again.
        screen.findViewById(R.id.checkSensor).performClick();
        screen.findViewById(R.id.button2).performClick();
        assertLastSent("SETSPEED 0 0");
        assertFalse(((CheckBox) screen.findViewById(R.id.checkSensor)).isChecked());
    }

    @Test
    public void functionTogglesSetFunctions() throws Exception {
        DriveActivity screen = acquire("3");
        // Each click flips the toggle: checked sends 1, unchecked sends 0.
        screen.findViewById(R.id.toggleF03).performClick();
        assertLastSent("SETFUNCTION 0 3 1");
        screen.findViewById(R.id.toggleF03).performClick();
        assertLastSent("SETFUNCTION 0 3 0");
    }

    @Test
    public void powerButtonsSwitchTrackPower() throws Exception {
        // Track power needs no slot, so no address is acquired here.
        DriveActivity screen = openDrive(0, 8);
        screen.findViewById(R.id.ButtonPowerOn).performClick();
        assertLastSent("SETPOWER 1");
        screen.findViewById(R.id.ButtonPowerOff).performClick();
        assertLastSent("SETPOWER 0");
    }

    private static ShadowSensorManager host() {
        // Shadow of the application's sensor manager, the one the activity looks up, so sensors
        // added here are the ones it finds.
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private static Sensor addSensor(int type) {
        // Tests add their sensors before the drive screen opens.
        Sensor sensor = ShadowSensor.newInstance(type);
        host().addSensor(sensor);
        return sensor;
    }

    /** Delivers a reading as the host does, to the listeners registered for that sensor. */
    private static void sense(Sensor sensor, float... values) {
        // Reaches only listeners registered for this sensor, which happens once checkSensor is
        // ticked.
        host().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                        .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
    }

    @Test
    public void tiltingAcceleratesAndBrakesThroughTimer() throws Exception {
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        DriveActivity screen = acquire("3");
        SeekBar speed = screen.findViewById(R.id.seekBarSpeed);
        screen.findViewById(R.id.checkSensor).performClick();
        assertEquals("（本体を傾けてみてください）", text(screen, R.id.textSensorX));

        sense(orientation, 10, 20, 5);
        assertEquals("X : 70", text(screen, R.id.textSensorX));
        assertEquals("Y : 10", text(screen, R.id.textSensorY));
        assertEquals("Z : 5", text(screen, R.id.textSensorZ));
        // While the tilt holds, the timer raises the speed 2 per step; waiting for 6 means at
        // least three steps, which sends 2 and 4 on the way.
        waitFor(() -> speed.getProgress() >= 6);
        assertSent("SETSPEED 0 2");
        assertSent("SETSPEED 0 4");

        // While paused the timer must not step, so the speed stays where it was.
        drive.pause();
        int held = speed.getProgress();
        tick();
        assertEquals(held, speed.getProgress());
        drive.resume();

        // The counts are taken before tilting back, so received.get(sent) is the first line the
        // braking sends, which is 3 below the previous speed in this test.
        int before = speed.getProgress(), sent = olc.received.size();
        sense(orientation, 10, -120, 5);
        assertEquals("X : -30", text(screen, R.id.textSensorX));
        waitFor(() -> speed.getProgress() < before);
        assertEquals("SETSPEED 0 " + (before - 3), olc.received.get(sent));
    }

    @Test
    public void fastClockTitleAdvancesAtControllerRate() throws Exception {
        DriveActivity screen = openDrive(4, 8);
        assertSent("GETFASTCLOCK");
        // The title shows the rate once the GETFASTCLOCK reply is in; its first 8 characters are
        // HH:mm:ss.
        waitFor(() -> screen.getTitle().toString().endsWith(" (4倍)"));
        long shownAt = System.currentTimeMillis();
        LocalTime first = LocalTime.parse(screen.getTitle().toString().substring(0, 8));
        Thread.sleep(2000);
        tick();
        // About 2.25 s pass (the 2000 ms sleep plus the 250 ms tick), so at rate 4 the clock moves
        // about 9 s. Adding 86400 before % keeps the difference positive across midnight, and the
        // delta of 2 allows for timing.
        long elapsed = System.currentTimeMillis() - shownAt;
        LocalTime later = LocalTime.parse(screen.getTitle().toString().substring(0, 8));
        // The title counts real time since the last GETFASTCLOCK, times the controller's rate.
        assertEquals(4 * elapsed / 1000.0, (later.toSecondOfDay() - first.toSecondOfDay() + 86400) % 86400, 2.0);
    }

    @Test
    public void leavingFreesSlotAndClosesSocket() throws Exception {
        acquire("3");
        Socket socket = WiFiThrottle.m_Socket;
        // Taking the screen down must free the held slot and close and clear the shared socket.
        drive.pause().stop().destroy();
        assertLastSent("FREESLOT 0");
        assertTrue(socket.isClosed());
        assertNull(WiFiThrottle.m_Socket);
    }

    @Test
    public void tiltingWithNewSensorReadsAccelerometerAndMagneticField() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Set before the screen opens, so it uses the accelerometer and the magnetic field instead
        // of the orientation sensor.
        pref().edit().putBoolean("usenewsensor", true).commit();
        DriveActivity screen = acquire("3");
        SeekBar speed = screen.findViewById(R.id.seekBarSpeed);
        screen.findViewById(R.id.checkSensor).performClick();

        // Both an accelerometer and a magnetic reading are sent before X is checked.
        sense(accelerometer, 0, 2, 9.6f);
        sense(magnetic, 0, 20, -40);
        assertEquals("X : 78", text(screen, R.id.textSensorX));
        waitFor(() -> speed.getProgress() >= 6);
        assertSent("SETSPEED 0 2");
        assertSent("SETSPEED 0 4");

        int before = speed.getProgress(), sent = olc.received.size();
        // Tilting back brakes by 4 per step in this case; the first line sent after `sent` shows
        // the step.
        sense(accelerometer, 0, 6.93f, -6.93f);
        waitFor(() -> speed.getProgress() < before);
        assertEquals("SETSPEED 0 " + (before - 4), olc.received.get(sent));
    }
}
