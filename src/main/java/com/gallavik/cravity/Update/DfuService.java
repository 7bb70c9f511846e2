package com.gallavik.cravity.Update;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

// The DFU library's service that transfers the firmware file to the stick.
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return UpdateActivity.class;
    }
}
