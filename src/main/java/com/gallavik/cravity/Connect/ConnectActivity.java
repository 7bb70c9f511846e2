/*
 * Binds BLEService and, once bound, either connects straight to the given address or scans for
 * devices whose names BlueToothHelper lists, adding each one to the list. A tap on a listed
 * device, or the given address, stops the scan and asks the service to connect. From then on the
 * activity follows the service's broadcasts. Discovered services switch on TX notifications and
 * save the address as the last device, a disconnect shows failure, and the firmware-version
 * broadcast sets the result and finishes.
 */
package com.gallavik.cravity.Connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Common.Service.BLEService;
import com.gallavik.cravity.Helper.BlueToothHelper;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

import java.util.ArrayList;
import java.util.List;

// Finds the light stick (or takes REQUEST_DEVICE_ADDRESS), connects to it through BLEService and
// returns once the stick has told its firmware version (which MainActivity asks for when the
// services are discovered): RESULT_OK, or 3 when the "" extra asks for the factory firmware
// initialisation.
public class ConnectActivity extends BaseActivity {
    /**
     * This result code is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
     * tell the outcomes apart.
     */
    public static final int RESULT_FIRMWARE_INITIALIZE = 3;

    private BLEService leService;
    private BluetoothLeScanner mScanner;
    private String mDeviceAddress;
    /**
     * Kept in step with mDeviceAdapter: both are appended together, so a list position indexes the
     * same device in each.
     */
    private final List<String> mAddresses = new ArrayList<>();
    private ArrayAdapter<String> mDeviceAdapter;
    private TextView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        mStatusView = findViewById(R.id.connect_status_textview);
        mDeviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.connect_listview);
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(mAddresses.get(position));
            }
        });

        // The receiver and the binding are both undone in onDestroy.
        registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The scan is stopped before teardown, because its callback keeps adding rows to this
        // activity's list.
        stopScan();
        unregisterReceiver(gattUpdateReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            leService = ((BLEService.LocalBinder) service).getService();
            // initialize runs on every bind, before any connect.
            leService.initialize();

            // When an address is given, scanning is skipped entirely.
            String address = getIntent().getStringExtra("REQUEST_DEVICE_ADDRESS");
            if (address != null) {
                connect(address);
            } else {
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            leService = null;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            String address = result.getDevice().getAddress();
            // Scan results repeat for the same device, so the address check keeps one row per
            // device; unnamed devices never match.
            if (BlueToothHelper.getInstance().isSearchName(name) && mAddresses.contains(address) == false) {
                mAddresses.add(address);
                mDeviceAdapter.add(name + "\n" + address);
            }
        }
    };

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off (getBluetoothLeScanner then returns null), the
        // failure text shows and nothing scans.
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            mStatusView.setText(R.string.kSTRING_CONNECT_FAILED);
            return;
        }
        mStatusView.setText(R.string.kSTRING_CONNECT_SCANNING);
        mScanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(scanCallback);
            // Cleared so that a later stopScan, such as the one in onDestroy after connect, does
            // nothing.
            mScanner = null;
        }
    }

    private void connect(String address) {
        stopScan();
        // The address is kept for the services-discovered broadcast, which saves it as the last
        // device.
        mDeviceAddress = address;
        Log.d("ConnectActivity", "connect " + address);
        // A service that is not yet bound counts as a failure, as does connect returning false.
        if (leService != null && leService.connect(address)) {
            mStatusView.setText(R.string.kSTRING_CONNECT_CONNECTING);
        } else {
            mStatusView.setText(R.string.kSTRING_CONNECT_FAILED);
        }
    }

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                leService.enableTXNotification();
                // The address is saved only once services are found, so a connect that fails
                // leaves the previous last device in place.
                GeneralHelper.from(ConnectActivity.this).setLastDevice(mDeviceAddress);
            } else if (BLEService.ACTION_FIRMWARE_VERSION.equals(intent.getAction())) {
                ConnectActivity.this.setResult(getIntent().getBooleanExtra("", false) ? RESULT_FIRMWARE_INITIALIZE : RESULT_OK);
                finish();
            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                // The activity stays open after a disconnect; tapping a listed device tries again,
                // although the scan has already stopped.
                mStatusView.setText(R.string.kSTRING_CONNECT_FAILED);
            }
        }
    };

    /**
     * Only these three actions reach gattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_FIRMWARE_VERSION);
        return intentFilter;
    }
}
