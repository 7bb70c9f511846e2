/*
 * Once registered with makeIntentFilter, onReceive maps each system broadcast to at most one
 * BLEService action and sends that action as a bare intent with no extras.
 */
package com.gallavik.cravity.Common.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

// Turns the system's incoming SMS and call-state broadcasts into BLEService's alert broadcasts,
// which MainActivity writes to the stick.
public class PhoneAlertReceiver extends BroadcastReceiver {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    public static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(SMS_RECEIVED);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only call-state broadcasts carry EXTRA_STATE; for an SMS it is null, so the SMS action
        // is checked first.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String action = null;
        if (SMS_RECEIVED.equals(intent.getAction())) {
            action = BLEService.ACTION_SMS_RECEIVED;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            action = BLEService.ACTION_CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            action = BLEService.ACTION_CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            action = BLEService.ACTION_CALL_STATE_IDLE;
        }
        // A state outside the three known ones sends nothing.
        if (action != null) {
            context.sendBroadcast(new Intent(action));
        }
    }
}
