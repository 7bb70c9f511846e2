/*
 * Covers the Bluetooth link to the Stick. The tests find and pick the stick in ConnectActivity,
 * return the result to MainActivity, reconnect by the saved address, and handle a dropped link and
 * a disconnect. They also use the light controls and the battery query. Connection state is
 * checked through the control title and the first menu item, which read "Connected" and
 * "Disconnect" or "Not connected" and "Connect". Each write is checked by comparing the leading
 * bytes the stick has received with an expected frame.
 */
package com.gallavik.cravity;

import static com.gallavik.cravity.AppTestHelper.click;
import static com.gallavik.cravity.AppTestHelper.findByText;
import static com.gallavik.cravity.AppTestHelper.idle;
import static com.gallavik.cravity.AppTestHelper.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallavik.cravity.Base.Constants;
import com.gallavik.cravity.Connect.ConnectActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

// Connecting to the stick through ConnectActivity, disconnecting, light control and
// battery, each through MainActivity.
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public final AppTestHelper server = new AppTestHelper();
    private Stick stick;

    @Before
    public void setUp() throws Exception {
        // Registered before any activity is built, so every start-up in this class sees an empty
        // concert list.
        server.answer("/api/v1/concert/schedules", "{\"schedules\": []}");
        stick = new Stick();
    }

    @Test
    public void scanTapConnectsAndMainReadsTheFirmwareVersion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Lets the start-up step run before the menu is used.
        idle(3500);
        ListView menu = main.findViewById(R.id.left_listview);
        shadowOf(menu).performItemClick(0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Other activities may have been started for a result first. Requests are therefore taken
        // from the queue until one targets ConnectActivity.
        while (request.intent.getComponent() == null || request.intent.getComponent().getClassName().equals(ConnectActivity.class.getName()) == false) {
            request = shadowOf(main).getNextStartedActivityForResult();
        }

        stick.advertise(Stick.ADDRESS, "CRAVITY LightStick");
        stick.advertise("AA:BB:CC:DD:EE:FF", "Other device");
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request.intent).setup().get();
        idle(100);
        ListView devices = connect.findViewById(R.id.connect_listview);
        // Only the device advertising as the light stick is listed; the other advertiser is left
        // out, so the list holds one entry.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        stick.acceptConnection();

        assertTrue(connect.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        assertEquals(Stick.ADDRESS, GeneralHelper.from(main).getLastDevice());
        // Robolectric does not route the result back by itself, so it is handed to MainActivity
        // here. MainActivity then writes the frame checked below.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(300);
        assertArrayEquals(new byte[]{-1, -76, 0, -1}, Arrays.copyOf(stick.written(), 4));
        assertEquals("Connected", ((TextView) main.findViewById(R.id.main_controltitleview)).getText().toString());
        assertEquals("Disconnect", menu.getAdapter().getItem(0));
    }

    @Test
    public void theLastDeviceIsReconnectedByItsAddress() throws Exception {
        MainActivity main = server.connectedMain(stick);
        assertEquals("Connected", ((TextView) main.findViewById(R.id.main_controltitleview)).getText().toString());
    }

    @Test
    public void theInitialisationFlagReturnsResultThree() throws Exception {
        AppTestHelper.bindBleService();
        // Opens ConnectActivity for the stick's address, with an extra boolean set to true.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra("REQUEST_DEVICE_ADDRESS", Stick.ADDRESS).putExtra("", true);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        stick.acceptConnection();
        // After the connection the activity stays open. The stick's answer below is what sets its
        // result code.
        assertFalse(connect.isFinishing());
        stick.answer(0xFF, 0xB4, 0x02, 0x02, 0x07, 0xFF);
        assertEquals(ConnectActivity.RESULT_FIRMWARE_INITIALIZE, shadowOf(connect).getResultCode());
    }

    @Test
    public void aDroppedConnectionIsToldAndConnectStays() throws Exception {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra("REQUEST_DEVICE_ADDRESS", Stick.ADDRESS);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        // Takes the first GATT client opened to the stick's remote device. It then reports a
        // disconnect on it with status 8, as the platform callback would.
        stick.gatt = shadowOf(stick.adapter.getRemoteDevice(Stick.ADDRESS)).getBluetoothGatts().get(0);
        shadowOf(stick.gatt).getGattCallback().onConnectionStateChange(stick.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
        assertEquals("The connection failed. Please check that Bluetooth is on and try again.",
                ((TextView) connect.findViewById(R.id.connect_status_textview)).getText().toString());
        // A failed connection shows the message but keeps the activity open for another try.
        assertFalse(connect.isFinishing());
    }

    @Test
    public void disconnectForgetsTheDeviceAndShowsThePoster() throws Exception {
        MainActivity main = server.connectedMain(stick);
        ListView menu = main.findViewById(R.id.left_listview);
        shadowOf(menu).performItemClick(0);
        click(waitForMessage("Disconnect the light stick?"), DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the saved device and loads the poster at once. The title and menu
        // change only once the disconnection is reported below.
        assertNull(GeneralHelper.from(main).getLastDevice());
        assertEquals(Constants.POSTER_CURRENT_URL, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

        shadowOf(stick.gatt).notifyDisconnection(Stick.ADDRESS);
        idle(100);
        assertEquals("Not connected", ((TextView) main.findViewById(R.id.main_controltitleview)).getText().toString());
        assertEquals("Connect", menu.getAdapter().getItem(0));
    }

    @Test
    public void thePanelOpensAndClosesAndItsControlsWriteToTheStick() throws Exception {
        MainActivity main = server.connectedMain(stick);
        View controlView = main.findViewById(R.id.control_layout);
        float closedY = controlView.getY();
        main.findViewById(R.id.control_open_button).performClick();
        idle(500);
        // When the panel is open, its bottom lines up with the base layout's bottom, so its Y is
        // the base height minus the panel height. Each move gets 500 ms to finish.
        float openY = main.findViewById(R.id.base_layout).getHeight() - controlView.getHeight();
        assertEquals(openY, controlView.getY(), 0.5);

        ((SeekBar) main.findViewById(R.id.control_color_slider)).setProgress(100);
        assertArrayEquals(new byte[]{-1, -91, 2, 100, 1, -1}, Arrays.copyOf(stick.written(), 6));
        ((SeekBar) main.findViewById(R.id.control_brightness_slider)).setProgress(7);
        assertArrayEquals(new byte[]{-1, -93, 1, 7, -1}, Arrays.copyOf(stick.written(), 5));
        findByText(main.getWindow().getDecorView(), "Party").performClick();
        assertArrayEquals(new byte[]{-1, -92, 1, 1, -1}, Arrays.copyOf(stick.written(), 5));

        main.findViewById(R.id.control_open_button).performClick();
        idle(500);
        assertEquals(closedY, controlView.getY(), 0.5);

        shadowOf(stick.gatt).notifyDisconnection(Stick.ADDRESS);
        idle(100);
        // Copies the whole record of writes. After the disconnect, a Rainbow press must leave it
        // unchanged.
        byte[] before = stick.written().clone();
        findByText(main.getWindow().getDecorView(), "Rainbow").performClick();
        assertArrayEquals(before, stick.written());
    }

    @Test
    public void batteryAsksTheStickAndShowsItsLevel() throws Exception {
        MainActivity main = server.connectedMain(stick);
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(1);
        assertArrayEquals(new byte[]{-1, -78, 0, -1}, Arrays.copyOf(stick.written(), 4));
        // 0x5A is 90, which the dialog title shows as a percentage.
        stick.answer(0xFF, 0xB2, 0x01, 0x5A, 0xFF);
        AlertDialog dialog = waitForMessage("This is the light stick's remaining battery.");
        assertEquals("Battery 90%", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void batteryWhileDisconnectedLeadsToConnect() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(1);
        click(waitForMessage("Please connect the light stick first."), DialogInterface.BUTTON_POSITIVE);
        // There is no explicit assertion: the test passes only if a ConnectActivity request turns
        // up among the activities started for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        while (request.getComponent().getClassName().equals(ConnectActivity.class.getName()) == false) {
            request = shadowOf(main).getNextStartedActivityForResult().intent;
        }
    }
}
