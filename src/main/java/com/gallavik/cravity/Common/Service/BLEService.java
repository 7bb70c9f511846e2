/*
 * Runs a bound Android service that owns one BLE GATT connection and turns its events into
 * app-wide broadcasts. A client binds through LocalBinder, calls initialize to get the adapter,
 * then calls connect. The GATT callback reports connection changes, service discovery and incoming
 * characteristic values, and each is forwarded with sendBroadcast; incoming bytes are decoded by
 * the two-argument broadcastUpdate into a command-specific action and extra. Every method shares
 * the btGatt field, so writes, reads and notification setup only work after connect has created it
 * and discovery has finished. An optional ICallback also receives a short text on connect and
 * disconnect, and unbinding closes the connection.
 */
package com.gallavik.cravity.Common.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.gallavik.cravity.Connect.GattAttributes;

import java.util.List;
import java.util.UUID;

public class BLEService extends Service {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Intent extra key used only on the heart-rate path, holding the decoded rate as decimal text.
     */
    public final static String EXTRA_DATA =
            "com.gallavik.cravity.ble.scan0000.EXTRA_DATA";
    /**
     * Holds one of the three constants above: connect sets CONNECTING, the GATT callback sets
     * CONNECTED or DISCONNECTED, and close resets it to DISCONNECTED.
     */
    private int btDeviceConnectionState = STATE_DISCONNECTED;

    public static UUID TEST_UUID_S = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID TEST_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Action strings of the broadcasts this service sends; receivers filter on them. The
     * command-specific ones replace ACTION_DATA_AVAILABLE when broadcastUpdate recognises the
     * command byte of a frame.
     */
    public static final String ACTION_BATTERY_RESIDUAL ="com.gallavik.cravity.ble.scan0000.ACTION_BATTERY_RESIDUAL";
    public static final String ACTION_REQUEST_B7_FIRMWARE_VERSION ="com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_B7_FIRMWARE_VERSION";
    public static final String ACTION_GATT_CONNECTED =
            "com.gallavik.cravity.ble.scan0000.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED =
            "com.gallavik.cravity.ble.scan0000.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =
            "com.gallavik.cravity.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE =
            "com.gallavik.cravity.ble.scan0000.ACTION_DATA_AVAILABLE";
    public static final String ACTION_REQUEST_SEAT =
            "com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_SEAT";
    public static final String ACTION_REQUEST_INTERACTIVE_DATA =
            "com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA";
    public static final String ACTION_REQUEST_INTERACTIVE_DATA_C6 =
            "com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6";
    public static final String ACTION_REQUEST_INTERACTIVE_DATA_C8 =
            "com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8";
    public static final String ACTION_REQUEST_INTERACTIVE_DATA_CA =
            "com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA";
    public static final String ACTION_ADD_INTERACTIVE_DATA_C5 =
            "com.gallavik.cravity.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C5";
    public static final String ACTION_ADD_INTERACTIVE_DATA_C7 =
            "com.gallavik.cravity.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C7";
    public static final String ACTION_ADD_INTERACTIVE_DATA_C9 =
            "com.gallavik.cravity.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C9";
    public static final String ACTION_ADD_SEAT =
            "com.gallavik.cravity.ble.scan0000.ACTION_ADD_SEAT";
    public static final String ACTION_ADD_INTERACTIVE_DATA =
            "com.gallavik.cravity.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA";
    public static final String ACTION_SMS_RECEIVED =
            "com.gallavik.cravity.ble.scan0000.ACTION_SMS_RECEIVED";
    public static final String ACTION_CALL_STATE_RINGING =
            "com.gallavik.cravity.ble.scan0000.ACTION_CALL_STATE_RINGING";
    public static final String ACTION_CALL_STATE_OFFHOOK =
            "com.gallavik.cravity.ble.scan0000.ACTION_CALL_STATE_OFFHOOK";
    public static final String ACTION_CALL_STATE_IDLE =
            "com.gallavik.cravity.ble.scan0000.ACTION_CALL_STATE_IDLE";
    public static final String ACTION_FIRMWARE_VERSION =
            "com.gallavik.cravity.ble.scan0000.ACTION_FIRMWARE_VERSION";
    public static final String ACTION_REQUEST_AD_PIN_REG =
            "com.gallavik.cravity.ble.scan0000.ACTION_REQUEST_AD_PIN_REG";

    /**
     * Sent as a bare action by enableTXNotification and writeRXCharacteristic when the RX service
     * or one of its characteristics is not among the discovered services.
     */
    public static final String DEVICE_DOES_NOT_SUPPORT_UART =
            "not support rxtx";
    /**
     * Standard Client Characteristic Configuration Descriptor UUID, the same value as CCCD below;
     * setCharacteristicNotification looks up this one and enableTXNotification looks up CCCD.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristics with this UUID are decoded as a heart-rate measurement instead of by the
     * command-byte parser in broadcastUpdate.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * Service that holds the RX and TX characteristics carrying the device's command frames.
     */
    public final static UUID RX_SERVICE_UUID = UUID
            .fromString("87011111-ffcc-2222-0000-000000008888");
    public final static UUID RX_CHAR_UUID = UUID
            .fromString("000092a4-0000-1000-8000-00805f9b34fb"); // service->char 1
    /**
     * Subscribed to by enableTXNotification and read by the no-argument readCharacteristic; its
     * values reach the callback and are parsed by broadcastUpdate.
     */
    public final static UUID TX_CHAR_UUID = UUID
            .fromString("000092a5-0000-1000-8000-00805f9b34fb"); // service->char 2
    public final static UUID CCCD = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb"); //descriptor

    private BluetoothManager btManager;
    public BluetoothAdapter btAdapter;
    /**
     * The single GATT client object: created by connect, reused when connect is called again for
     * the same address, and closed and nulled by close.
     */
    private BluetoothGatt btGatt;
    /**
     * Address given to the last connectGatt call; connect compares against it to decide whether
     * btGatt can be reused.
     */
    private String deviceAddress;
    private Intent intent;

    /**
     * Optional listener that may stay null, so every call site checks it first.
     */
    private ICallback iCallBack;

    /**
     * Receives all GATT events; connect passes it to every connectGatt call, so every connection
     * reports here.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String intentAction;
            // On connect, receivers are told first and then discovery is started; the result comes
            // back in onServicesDiscovered, and only after that can getService find the RX
            // service.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                btDeviceConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.d("mymy", "Connected to GATT Server.");
                // The discoverServices return value only says whether the request was issued; it
                // is logged, not acted on.
                Log.d("mymy", "Attempting to start service discovery:" +
                        btGatt.discoverServices());
                if(iCallBack!=null) {
                    iCallBack.sendData("연결되었습니다.");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("mymy", "Disconnected from GATT Server.");
                // status 133 is a generic GATT error; retry the connection
                if(status == 133) {
                    Log.d("mymy", "onConnectionStateChange 133 error reconnect");
                    // The retry reuses the same gatt object and leaves the state and receivers
                    // untouched, so clients see no disconnect in this case.
                    gatt.connect();
                } else {
                    // Any other disconnect status is treated as final: the state goes to
                    // DISCONNECTED and both receivers and the callback are informed.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    btDeviceConnectionState = STATE_DISCONNECTED;
                    broadcastUpdate(intentAction);
                    if(iCallBack!=null) {
                        iCallBack.sendData("연결이 끊겼습니다.");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast; on failure clients get no event and the RX
            // service stays unreachable through getService.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("mymy", "gatt service discovered");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.d("mymy", "gatt service discovered fail : " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d("mymy", "onCharacteristicRead");
            Log.d("mymy", "onCharacteristicRead, uuid : " + characteristic.getUuid().toString());
            // A null or empty value is replaced by an empty array so the hex loop below runs zero
            // times instead of failing.
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                Log.d("youyou", "Read string data : " + value.toString());
            } else {
                Log.d("youyou", "수신 데이터 없음");
                value = new byte[0];
            }
            int size = value.length;
            final StringBuilder stringBuilder = new StringBuilder(size * 2);
            // Builds two lowercase hex digits per byte for the log; b & 0xff keeps bytes above
            // 0x7F positive, so 0xA5 prints as a5 rather than a sign-extended value.
            java.util.Formatter formatter = new java.util.Formatter(stringBuilder);
            for (byte b : value) {
                formatter.format("%02x", b & 0xff);
            }
            Log.d("youyou", "Read data : " + stringBuilder);
            // The value is broadcast only after a successful read; the hex string above is used
            // for logging alone.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d("mymy", "onCharacteristicChanged");
            Log.d("mymy", "onCharacteristicChanged, uuid : " + characteristic.getUuid().toString());
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                StringBuilder sb = new StringBuilder(value.length);
                sb.append(value);
                Log.d("youyou", "string data : " + sb);
            } else {
                Log.d("youyou", "수신 데이터 없음");
            }
            // Notifications are broadcast whatever their content; a value shorter than two bytes
            // still goes to broadcastUpdate, which then sends a plain ACTION_DATA_AVAILABLE with
            // no extra.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("youyou", "onCharacteristicWrite()");
            try {
                // A failed write is turned into an AssertionError only to reach the catch below,
                // which logs it; no broadcast or callback reports a failed write.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    throw new AssertionError("Error on char write");
                }
                super.onCharacteristicWrite(gatt, characteristic, status);
            } catch (AssertionError e) {
                Log.d("youyou", "onCharacteristicWrite() error");
                e.printStackTrace();
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();
    /**
     * Returned from onBind so a client in the same process can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT connection, which also broadcasts a disconnect and notifies
        // the callback.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Sends a bare action with no extras; used for connection and discovery events and for the
     * missing-UART signal.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Decodes a characteristic value into an intent and broadcasts it. The action argument is the
     * fallback: it is kept when the value is too short or its command byte is not recognised, and
     * replaced by a command-specific action otherwise.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is
        // carried out as per profile specifications.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {

            // Bit 0 of the flags byte at offset 0 says whether the rate at offset 1 is 8 or 16
            // bits; e.g. flags 0x01 followed by 0x48 0x00 is read as UINT16 and gives 72.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d("mymy", "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d("mymy", "Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d("mymy", String.format("Received heart rate: %d", heartRate));
            intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
        } else {
            Log.d("여긴 : ", "ㄴㄴㄴ");
            final byte[] data = characteristic.getValue();
            // At least two bytes are needed because byte 1 is the command code; this check
            // guarantees datas[1] exists before any branch reads it.
            if (data != null && data.length > 1) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                // Each byte becomes two uppercase hex digits and a space, e.g. 0x0A gives 0A and
                // the byte -1 gives FF, so after the split datas[i] is byte i as hex text.
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(stringBuilder));
                String[] datas = new String(stringBuilder).split(" ");
                // Each branch matches the command byte and requires enough tokens for the highest
                // index it reads; the comparison ignores case, although the formatter always
                // yields uppercase.
                if(datas[1].equalsIgnoreCase("b4") && datas.length > 4) {
                    Log.d("test", "get a firmware version: " + datas);
                    intent.setAction(ACTION_FIRMWARE_VERSION);
                    // The version is built from the second hex digit, the low nibble, of bytes 3
                    // and 4; e.g. bytes 0x01 and 0x05 give 1.5, and 0x12 and 0x34 give 2.4.
                    intent.putExtra("BLE_FIRMWARE_VERSION",Integer.parseInt(String.valueOf(datas[3].charAt(1)).trim(),16) + "." +Integer.parseInt(String.valueOf(datas[4].charAt(1)),16));
                } else if(datas[1].equalsIgnoreCase("b2") && datas.length > 3) {
                    intent.setAction(ACTION_BATTERY_RESIDUAL);
                    // Byte 3 is passed on as its two hex digits without conversion, e.g. 0x5A
                    // gives the text 5A.
                    intent.putExtra("BLE_BATTERY_RESIDUAL",datas[3]+"");
                } else if(datas[1].equalsIgnoreCase("c3") && datas.length > 6) {
                    Log.d("test", "get a seat: " + datas);
                    // Logs every byte of the frame, header included, before the fields are
                    // extracted.
                    StringBuffer sb = new StringBuffer("get a seat: ");
                    for(String s:datas)
                    {
                        sb.append(" " + (s));
                    }
                    Log.d("test", sb.toString());
                    intent.setAction(ACTION_REQUEST_SEAT);
                    // Bytes 3 to 6 are parsed back from hex to decimal and joined by spaces, e.g.
                    // 01 02 0A FF gives 1 2 10 255; bytes 0 and 2 are not passed on.
                    intent.putExtra("BLE_REQUEST_SEAT",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16));
                } else if(datas[1].equalsIgnoreCase("c5") && datas.length > 15) {
                    Log.d("test", "interactive data add result: " + datas);
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA_C5);
                    // Needs at least 16 bytes and passes bytes 3 to 15, thirteen decimal values,
                    // under the same key that the C7 and C9 branches use, so receivers tell them
                    // apart by action.
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[12]),16)+ " "+
                                    Integer.parseInt(String.valueOf(datas[13]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[14]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[15]),16)
                    );
                }
                else if(datas[1].equalsIgnoreCase("c6") && datas.length > 15) {
                    Log.d("test", "interactive data request result : " + datas);
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA_C6);
                    // Same thirteen-value layout as C5 but under the request action and key, which
                    // C8 and CA share.
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[12]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[13]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[14]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[15]),16)
                    );
                } else if(datas[1].equalsIgnoreCase("c7") && datas.length > 12) {
                    Log.d("test", "interactive data add result: " + datas);
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA_C7);
                    // Needs at least 13 bytes and passes bytes 3 to 12 as ten decimal values.
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[12]),16)
                    );
                } else if(datas[1].equalsIgnoreCase("c8") && datas.length > 12) {
                    Log.d("test", "interactive data add result: " + datas);
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA_C8);
                    // Same ten-value layout as C7, sent under the request action and key.
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[12]),16)
                    );
                } else if(datas[1].equalsIgnoreCase("c9") && datas.length > 17) {
                    Log.d("test", "interactive data add result: " + datas);
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA_C9);
                    // Needs at least 18 bytes and passes bytes 3 to 17 as fifteen decimal values.
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[12]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[13]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[14]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[15]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[16]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[17]),16)
                    );
                } else if(datas[1].equalsIgnoreCase("ca") && datas.length > 17) {
                    Log.d("test", "interactive data add result: " + datas);
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA_CA);
                    // Same fifteen-value layout as C9, sent under the request key.
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[12]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[13]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[14]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[15]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[16]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[17]),16)
                    );
                } else if(datas[1].equalsIgnoreCase("b7") && datas.length > 11) {
                    intent.setAction(ACTION_REQUEST_B7_FIRMWARE_VERSION);
                    // Needs at least 12 bytes and passes bytes 3 to 11 as nine decimal values,
                    // unlike the B4 branch, which keeps only two nibbles.
                    intent.putExtra("BLE_REQUEST_B7_FIRMWARE_VERSION",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[7]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[8]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[9]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[10]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[11]),16)
                    );
                } else if(datas[1].equalsIgnoreCase("ad") && datas.length > 6) {
                    intent.setAction(ACTION_REQUEST_AD_PIN_REG);
                    // Needs at least 7 bytes and passes bytes 3 to 6 as four decimal values, the
                    // same shape as the C3 branch.
                    intent.putExtra("BLE_REQUEST_AD_PIN_REG",
                            Integer.parseInt(String.valueOf(datas[3]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[4]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[5]),16)+ " " +
                                    Integer.parseInt(String.valueOf(datas[6]),16)
                    );
                }
            }
        }

        // Sent in every case, so an unrecognised or short frame still reaches receivers registered
        // for the fallback action.
        sendBroadcast(intent);
    }

    /**
     * Must succeed before connect, which refuses to run while btAdapter is null; the manager is
     * fetched once and kept, while the adapter is fetched again on each call.
     */
    public boolean initialize() {
        if (btManager == null) {
            btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                Log.d("mymy", "Unable to initialize BTManager");
                return false;
            }
        }
        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Log.d("mymy", "Unable to obtain a BTAdapter");
            return false;
        }
        return true;
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one.
     */
    public void registerCallback(ICallback callback) {
        this.iCallBack = callback;
        Log.d("mymy","BLEService, registerCallback ~~");
    }
    /**
     * Receives short status texts when the connection is made or lost, including when close is
     * called.
     */
    public interface ICallback{
        public void sendData(String data);
    }

    /**
     * Returns true when a connection attempt was started, not when it completed; completion is
     * reported through ACTION_GATT_CONNECTED.
     */
    public boolean connect(final String address) {
        if (btAdapter == null || address == null) {
            Log.d("mymy", "BLEService, connect, BTAdapter or BTAddress has a problem.");
            return false;
        }
        // Same address with a live GATT object: ask it to reconnect instead of creating a new
        // client, e.g. after disconnect, which leaves btGatt in place.
        if (deviceAddress != null&&address.equals(deviceAddress) && btGatt != null) {
            if (btGatt.connect()) {
                btDeviceConnectionState = STATE_CONNECTING;
                Log.d("mymy", "BLEService, Gatt connection success");
                return true;
            } else {
                Log.d("mymy", "BLEService, Gatt connection fail");
                return false;
            }
        }
        Log.d("mymy", "BLEService, connect, Other problem.");
        // Reached for a new address, or for the same address after close has nulled btGatt.
        final BluetoothDevice device = btAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d("mymy", "Device not found. device == null");
            return false;
        }

        // A GATT object open for another address is closed first, so that its client slot is freed.
        if (btGatt != null) {
            btGatt.close();
        }

        // From API 23 the LE transport is requested explicitly; older versions use the overload
        // without a transport argument. autoConnect is false in both, so a direct attempt is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btGatt = device.connectGatt(this, false, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            btGatt = device.connectGatt(this, false, mGattCallback);
        }
        Log.d("mymy", "btGatt22 = " + btGatt);
        // The address is recorded only after connectGatt, so the reuse check above matches the
        // device this btGatt belongs to.
        deviceAddress = address;
        btDeviceConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Drops the link but keeps btGatt and deviceAddress, so a later connect to the same address
     * reuses them; the result is reported through onConnectionStateChange.
     */
    public void disconnect() {
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, disconnect, BTAdapter or Gatt has a problem.");
            return;
        }
        Log.d("mymy", "btGatt disconnect");
        btGatt.disconnect();
    }

    /**
     * Frees the GATT client and informs receivers and the callback itself; it returns early when
     * already closed, so a second call sends nothing.
     */
    public void close() {
        if (btGatt == null) {
            return;
        }
        Log.d("mymy", "btGatt close");
        btGatt.close();
        btGatt = null;
        btDeviceConnectionState = STATE_DISCONNECTED;
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
        if(iCallBack!=null) {
            iCallBack.sendData("연결이 끊겼습니다.");
        }
    }

    /**
     * The value arrives later in onCharacteristicRead and is broadcast only if the read succeeded.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, readCharacteristic, BTAdapter or Gatt has a problem.");
            return;
        }
        btGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes whatever value the caller has already set on the characteristic; the outcome reaches
     * onCharacteristicWrite, where only failures are logged.
     */
    public void writeCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        Log.d("mymy", "LEService, writeCharacteristic");
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, writeCharacteristic, BTAdapter or Gatt has a problem.");
            return;
        }
        btGatt.writeCharacteristic(characteristic);
    }

    /**
     * Registers notifications locally and, when the characteristic has a CCCD, writes the enable
     * value to it; a characteristic without one gets only the local registration.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, setCharacteristicNotification, BTAdapter or Gatt has a problem.");
            return;
        }
        btGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns null when there is no GATT object; otherwise the services found by the last
     * discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (btGatt == null)
            return null;
        return btGatt.getServices();
    }

    /**
     * Must run after ACTION_GATT_SERVICES_DISCOVERED and while btGatt is set; a missing RX service
     * or TX characteristic is reported as DEVICE_DOES_NOT_SUPPORT_UART and the method returns.
     */
    public void enableTXNotification() {
        BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.d("mymy", "Rx service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            Log.d("mymy", "Tx charateristic not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // Subscribing to TX routes the device's replies to onCharacteristicChanged, where
        // broadcastUpdate decodes them.
        btGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        btGatt.writeDescriptor(descriptor);
    }

    /**
     * Sends one command frame whose byte layout is up to the caller; replies come back as TX
     * notifications decoded by broadcastUpdate. Nothing happens without a GATT object.
     */
    public void writeRXCharacteristic(byte[] value) {
        if (btGatt != null) {
            BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
            if (RxService == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // Notification is also registered on RX before each write; only the client-side flag
            // is set here, no descriptor is written.
            btGatt.setCharacteristicNotification(RxChar, true);
            RxChar.setValue(value);
            // The status only says whether the write was started; the result arrives in
            // onCharacteristicWrite.
            boolean status = btGatt.writeCharacteristic(RxChar);

            Log.d("mymy", "write TXchar - status=" + status);
        }
    }

    /**
     * Reads the TX characteristic on demand instead of waiting for a notification; the value comes
     * back through onCharacteristicRead.
     */
    public void readCharacteristic() {
        Log.d("mymy", "readCharacteristic()");
        BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);

        if (TxChar != null) {
            boolean status = btGatt.readCharacteristic(TxChar);
            Log.d("mymy", "readCharacteristic() = " + status);
        } else {
            Log.d("mymy", "readCharacteristic() null");
        }
        // Blocks the calling thread for 1500 ms after issuing the read; the value itself still
        // arrives only through the callback.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void reconnect() {
    }
}
