/*
 * Plays a BLE light stick on Robolectric's Bluetooth shadows so the app's BLEService can scan for
 * it, connect and exchange frames. The constructor builds the UART service with a writable RX
 * characteristic and a notifying TX one. advertise places a device in the scan results.
 * acceptConnection must run after the app has opened a GATT to ADDRESS, since it stores that gatt,
 * and answer and written both use it.
 */
package com.gallavik.cravity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.gallavik.cravity.Common.Service.BLEService;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

// The light stick, played through Robolectric's Bluetooth shadows: it advertises, accepts the
// connection with the UART service that BLEService uses, records what is written and answers.
public class Stick {
    /**
     * acceptConnection looks only at this address, so a stick advertised under another address is
     * never connected.
     */
    public static final String ADDRESS = "11:22:33:44:55:66";

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The service that is discovered on connection; both characteristics are added in the
     * constructor.
     */
    public final BluetoothGattService service = new BluetoothGattService(BLEService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLEService.TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    /**
     * Stays null until acceptConnection, so answer and written fail before a connection.
     */
    public BluetoothGatt gatt;

    // The stick's world: Bluetooth on, its permissions granted, BLEService bound for the app.
    public Stick() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestHelper.bindBleService();
        shadowOf(adapter).setEnabled(true);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLEService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The TX characteristic gets the CCCD descriptor so the app can switch on its
        // notifications.
        tx.addDescriptor(new BluetoothGattDescriptor(BLEService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
    }

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public void advertise(String address, String name) {
        // An RSSI of -50 and no scan record; the device name comes from the shadowed device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device(address, name), null, -50, 0));
    }

    // Accepts the connection that BLEService opened: connected, then its services discovered; when
    // the app then asks for the firmware version (B4), the stick answers 2.7.
    public void acceptConnection() throws InterruptedException {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // Takes the most recent GATT the app opened to the stick, so a reconnect uses the new one.
        gatt = gatts.get(gatts.size() - 1);
        // The service is added before the connection is reported, so the discovery that follows
        // finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        AppTestHelper.idle(400);
        // Byte 1 of the latest write is the command; only a firmware request gets the version
        // answer here.
        if (written() != null && written()[1] == (byte) 0xB4) {
            answer(0xFF, 0xB4, 0x02, 0x02, 0x07, 0xFF);
        }
    }

    public void answer(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes -1.
            value[i] = (byte) bytes[i];
        }
        tx.setValue(value);
        // Delivers the frame straight to the app's GATT callback as a TX notification, then runs
        // the main looper so the work it posts is done before returning.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
