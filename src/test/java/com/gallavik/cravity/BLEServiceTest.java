/*
 * Drives BLEService against a Stick object. setUp grants the connect permission, starts and
 * initialises the service, connects to Stick.ADDRESS and lets the stick accept, so each test
 * begins with two broadcasts already sent. The tests then feed answers through the stick as byte
 * frames. Through the application's recorded broadcast intents, they check which action each frame
 * becomes and the text of its extra. Broadcasts accumulate during a test, so the helpers look
 * either at the full list of actions or only at the newest intent.
 */
package com.gallavik.cravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.gallavik.cravity.Common.Service.BLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// BLEService turns the connection's events and each stick answer into its broadcast.
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private Application app;
    private BLEService service;
    private Stick stick;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        stick = new Stick();
        service = Robolectric.setupService(BLEService.class);
        service.initialize();
        service.connect(Stick.ADDRESS);
        // After this the recorded broadcasts are connected and services discovered, which the
        // first test checks and the failed-read test counts as 2.
        stick.acceptConnection();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Needs at least one recorded broadcast; the two from setUp ensure that.
        return intents.get(intents.size() - 1);
    }

    // The answer: FF, code, length, the values, FF.
    private Intent answer(int code, int... values) {
        // Four framing bytes surround the values: answer(0xB2, 0x5A) sends FF, B2, 01, 5A, FF,
        // five bytes in all, and the length byte counts only the values.
        int[] bytes = new int[values.length + 4];
        bytes[0] = 0xFF;
        bytes[1] = code;
        bytes[2] = values.length;
        System.arraycopy(values, 0, bytes, 3, values.length);
        bytes[bytes.length - 1] = 0xFF;
        stick.answer(bytes);
        return lastBroadcast();
    }

    private static int[] counting(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // Values start at 0xF0, so counting(3) is F0 F1 F2, which countingText(3) writes as
            // "240 241 242".
            values[i] = 0xF0 + i;
        }
        return values;
    }

    private static String countingText(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : " ").append(240 + i);
        }
        return sb.toString();
    }

    @Test
    public void theConnectionIsBroadcastFromConnectedToDisconnected() {
        assertEquals(List.of(BLEService.ACTION_GATT_CONNECTED, BLEService.ACTION_GATT_SERVICES_DISCOVERED), actions());
        shadowOf(stick.gatt).notifyDisconnection(Stick.ADDRESS);
        assertEquals(BLEService.ACTION_GATT_DISCONNECTED, lastBroadcast().getAction());
    }

    @Test
    public void connectingToAnotherStickClosesTheOpenConnection() {
        service.connect("22:33:44:55:66:77");
        // The connection opened in setUp must be closed once connect is called for a different
        // address.
        assertTrue(shadowOf(stick.gatt).isClosed());
    }

    @Test
    public void aFailedReadWithoutAValueIsNotBroadcast() {
        // A read reported as GATT_FAILURE leaves the count at the 2 from setUp, meaning nothing
        // was broadcast.
        shadowOf(stick.gatt).getGattCallback().onCharacteristicRead(stick.gatt, stick.tx, BluetoothGatt.GATT_FAILURE);
        assertEquals(2, actions().size());
    }

    @Test
    public void eachAnswerBecomesItsBroadcastWithTheParsedValues() {
        Intent firmware = answer(0xB4, 0x01, 0x0C);
        assertEquals(BLEService.ACTION_FIRMWARE_VERSION, firmware.getAction());
        // Two value bytes become major.minor in decimal: 0x01 and 0x0C give "1.12".
        assertEquals("1.12", firmware.getStringExtra("BLE_FIRMWARE_VERSION"));
        Intent battery = answer(0xB2, 0x5A);
        assertEquals(BLEService.ACTION_BATTERY_RESIDUAL, battery.getAction());
        // The battery value comes back as hex text, 0x5A giving "5A", unlike the decimal seat
        // values.
        assertEquals("5A", battery.getStringExtra("BLE_BATTERY_RESIDUAL"));
        Intent seat = answer(0xC3, 0x0A, 0x1F, 0x00, 0xFF);
        assertEquals(BLEService.ACTION_REQUEST_SEAT, seat.getAction());
        // Seat values are decimal and space-separated: 0A 1F 00 FF give "10 31 0 255", and an FF
        // inside the values is kept.
        assertEquals("10 31 0 255", seat.getStringExtra("BLE_REQUEST_SEAT"));

        // Each row holds the answer code, the number of values the frame carries, the expected
        // action and the extra key; each add and request pair shares a key and a count.
        Object[][] cases = {
                {0xC5, 13, BLEService.ACTION_ADD_INTERACTIVE_DATA_C5, "BLE_ADD_INTERACTIVE_DATA"},
                {0xC6, 13, BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C6, "BLE_REQUEST_INTERACTIVE_DATA"},
                {0xC7, 10, BLEService.ACTION_ADD_INTERACTIVE_DATA_C7, "BLE_ADD_INTERACTIVE_DATA"},
                {0xC8, 10, BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C8, "BLE_REQUEST_INTERACTIVE_DATA"},
                {0xC9, 15, BLEService.ACTION_ADD_INTERACTIVE_DATA_C9, "BLE_ADD_INTERACTIVE_DATA"},
                {0xCA, 15, BLEService.ACTION_REQUEST_INTERACTIVE_DATA_CA, "BLE_REQUEST_INTERACTIVE_DATA"},
                {0xB7, 9, BLEService.ACTION_REQUEST_B7_FIRMWARE_VERSION, "BLE_REQUEST_B7_FIRMWARE_VERSION"},
                {0xAD, 4, BLEService.ACTION_REQUEST_AD_PIN_REG, "BLE_REQUEST_AD_PIN_REG"}};
        for (Object[] c : cases) {
            int count = (Integer) c[1];
            Intent intent = answer((Integer) c[0], counting(count));
            assertEquals(c[2], intent.getAction());
            // The action name serves as the assertion message, so a failure shows which code
            // broke.
            assertEquals(c[2].toString(), countingText(count), intent.getStringExtra((String) c[3]));
        }
    }

    @Test
    public void aTooShortAnswerIsBroadcastAsPlainDataWithoutValues() {
        // Only four bytes arrive: the header, the code, a length of 1 and one value, with no
        // closing byte; the result is plain data without a version extra.
        stick.answer(0xFF, 0xB4, 0x01, 0x01);
        Intent shortFirmware = lastBroadcast();
        assertEquals(BLEService.ACTION_DATA_AVAILABLE, shortFirmware.getAction());
        assertFalse(shortFirmware.hasExtra("BLE_FIRMWARE_VERSION"));
        // A well-framed C6 answer with 11 values, fewer than the 13 in its table row, falls back
        // to plain data and carries no extras at all.
        Intent shortData = answer(0xC6, counting(11));
        assertEquals(BLEService.ACTION_DATA_AVAILABLE, shortData.getAction());
        assertEquals(null, shortData.getExtras());
    }
}
