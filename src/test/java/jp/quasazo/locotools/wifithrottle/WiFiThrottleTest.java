/*
 * Tests of the connect screen: the generated model name, the settings dialog, the saved server and
 * port, and connecting to a Controller on loopback. They also cover the recent list kept in the
 * "recent" preference and discovery from UDP announcements on port 3498. Connects go through
 * ScreenTest.connect, which waits for the progress dialog to close and returns the started intent.
 * Settings are read back from the shared "pref" file.
 */
package jp.quasazo.locotools.wifithrottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import olc.Controller;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WiFiThrottleTest extends ScreenTest {
    @Test
    public void startShowsSavedServerAndKeepsGeneratedModelName() {
        WiFiThrottle first = openConnectScreen();
        String model = text(first, R.id.textModel);
        // The name is the brand and model, then " #" and 8 hex digits; quote() keeps any regex
        // characters in the brand or model literal.
        assertTrue(model, model.matches(Pattern.quote(Build.BRAND + " " + Build.MODEL) + " #[0-9A-F]{8}"));
        // 3499 is shown when no port was saved.
        assertEquals("3499", text(first, R.id.editText2));
        assertEquals(model, pref().getString("model", null));

        pref().edit().putString("server", "controller.local").putInt("port", 4000).commit();
        WiFiThrottle second = openConnectScreen();
        assertEquals("controller.local", text(second, R.id.editText1));
        assertEquals("4000", text(second, R.id.editText2));
        // A second screen reuses the name stored under "model" rather than generating a new one.
        assertEquals(model, text(second, R.id.textModel));
    }

    @Test
    public void settingsDialogSavesNameAndSensorFlagAndKeepsNameWhenEmpty() {
        WiFiThrottle screen = openConnectScreen();
        String model = text(screen, R.id.textModel);
        // Menu item 2 opens the settings dialog.
        shadowOf(screen).clickMenuItem(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.inputDlgEdit);
        CheckBox sensor = dialog.findViewById(R.id.checkBox1);
        assertEquals(model, name.getText().toString());
        assertFalse(sensor.isChecked());

        // An empty name must keep the old one while the sensor flag is still saved.
        name.setText("");
        sensor.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted before the preferences are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(model, pref().getString("model", null));
        assertTrue(pref().getBoolean("usenewsensor", false));

        shadowOf(screen).clickMenuItem(2);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBox1)).isChecked());
        ((EditText) dialog.findViewById(R.id.inputDlgEdit)).setText("Blue train");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Blue train", pref().getString("model", null));
        assertEquals("Blue train", text(screen, R.id.textModel));
    }

    @Test
    public void connectOpensDriveScreenAndSavesServer() throws Exception {
        olc = new Controller(0, 0, "127.0.0.1", 8);
        WiFiThrottle screen = openConnectScreen();
        Intent started = connect(screen, "127.0.0.1", Integer.toString(olc.port()));
        assertEquals(DriveActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(WiFiThrottle.m_Socket.isConnected());
        assertEquals("127.0.0.1", pref().getString("server", null));
        assertEquals(olc.port(), pref().getInt("port", 0));
        // Stored as "port:host" entries, each ending with "/".
        assertEquals(olc.port() + ":127.0.0.1/", pref().getString("recent", null));
    }

    @Test
    public void recentConnectionsListNewestFirstAndReconnectWhenTapped() throws Exception {
        olc = new Controller(0, 0, "127.0.0.1", 8);
        try (Controller other = new Controller(0, 0, "127.0.0.1", 8)) {
            ActivityController<WiFiThrottle> controller = open(WiFiThrottle.class, null);
            WiFiThrottle screen = controller.get();
            String first = "127.0.0.1:" + olc.port(), second = "127.0.0.1:" + other.port();
            // Connecting to first, second, then first again moves first back to the top without a
            // duplicate, which leaves two entries.
            for (String entry : new String[] {first, second, first}) {
                String[] hostPort = entry.split(":");
                connect(screen, hostPort[0], hostPort[1]);
                // Each round closes the socket and pauses and resumes the screen, as leaving and
                // coming back would.
                WiFiThrottle.m_Socket.close();
                controller.pause().resume();
            }
            ListView recent = screen.findViewById(R.id.listView2);
            assertEquals(2, recent.getCount());
            assertEquals(first, recent.getItemAtPosition(0));
            assertEquals(second, recent.getItemAtPosition(1));

            // Tapping entry 1 copies its host and port into the fields and connects.
            recent.performItemClick(null, 1, 1);
            Intent started = awaitConnect(screen);
            assertEquals("127.0.0.1", text(screen, R.id.editText1));
            assertEquals(Integer.toString(other.port()), text(screen, R.id.editText2));
            assertEquals(DriveActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void recentListKeepsAtMostSixWithoutRepeats() {
        // Eight stored entries with one repeat leave seven distinct ones, cut to six. The screen
        // shows them as host:port, in stored order.
        pref().edit().putString("recent", "1001:a/1002:b/1001:a/1003:c/1004:d/1005:e/1006:f/1007:g").commit();
        ListView recent = openConnectScreen().findViewById(R.id.listView2);
        assertEquals(6, recent.getCount());
        assertEquals("a:1001", recent.getItemAtPosition(0));
        assertEquals("b:1002", recent.getItemAtPosition(1));
        assertEquals("c:1003", recent.getItemAtPosition(2));
    }

    @Test
    public void discoveryListsAnnouncementIgnoresBadCrcAndConnectsWhenTapped() throws Exception {
        ActivityController<WiFiThrottle> controller = open(WiFiThrottle.class, null);
        WiFiThrottle screen = controller.get();
        ListView found = screen.findViewById(R.id.listView1);
        byte[] bad = new byte[136];
        ByteBuffer.wrap(bad).put("127.0.0.2".getBytes()).position(120);
        ByteBuffer.wrap(bad, 120, 16).putInt(9).putInt(0).putInt(4000).putInt(12345);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Fifteen sends about 100 ms apart give the screen time to receive the packet; none of
            // them may appear in the list.
            for (int i = 0; i < 15; i++) {
                socket.send(new DatagramPacket(bad, 136, InetAddress.getLoopbackAddress(), 3498));
                waitFor(() -> true);
                Thread.sleep(100);
            }
        }
        // The Controller starts only now and announces itself once a second, so the single entry
        // must be its announcement.
        olc = new Controller(0, 0, "127.0.0.1", 8);
        waitFor(() -> found.getCount() > 0);
        assertEquals(1, found.getCount());
        String entry = (String) found.getItemAtPosition(0);
        // Entries read "host:port / " followed by the machine name.
        assertTrue(entry, entry.startsWith("127.0.0.1:" + olc.port() + " / "));

        found.performItemClick(null, 0, 0);
        Intent started = awaitConnect(screen);
        assertEquals(Integer.toString(olc.port()), text(screen, R.id.editText2));
        assertEquals(DriveActivity.class.getName(), started.getComponent().getClassName());

        // Leaving the screen lets go of the announcement port.
        controller.pause().stop().destroy();
        // Binding 3498 throws if the screen still holds the port.
        new DatagramSocket(3498).close();
    }

    @Test
    public void connectRejectsMissingFieldsPortOutOfRangeAndSilentHost() throws Exception {
        WiFiThrottle screen = openConnectScreen();
        // Empty host, empty port, 999 below 1000, 65536 above 65535, and 4294967296 beyond int
        // range, which must still get the range alert.
        String[][] mistakes = {{"", "3499"}, {"127.0.0.1", ""}, {"127.0.0.1", "999"}, {"127.0.0.1", "65536"}, {"127.0.0.1", "4294967296"}};
        for (String[] hostPort : mistakes) {
            tapConnect(screen, hostPort[0], hostPort[1]);
            assertEquals(hostPort[0].isEmpty() || hostPort[1].isEmpty() ? "ホスト名とポートを指定してください。"
                    : "指定されたポート番号が不正です。1000から65535の範囲で指定してください。", alertMessage());
        }
        int silentPort;
        // The port was free a moment ago and nothing listens on it now, so the connect is refused.
        try (ServerSocket nobody = new ServerSocket(0)) {
            silentPort = nobody.getLocalPort();
        }
        assertNull(connect(screen, "127.0.0.1", Integer.toString(silentPort)));
        assertEquals("接続できませんでした", alertMessage());
        // A failed connect saves no server.
        assertNull(pref().getString("server", null));
    }
}
