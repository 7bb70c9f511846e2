/*
 * Opens the barcode scanner at once. When the scanner returns a result, the scanned text is looked
 * up among the tickets of the seats file from StadiumActivity.loadSeats. A match is saved through
 * StadiumActivity.saveSeat, and PlaceResultActivity is opened to show and send it. No match shows
 * an alert whose button closes the screen, and a cancelled scan closes it straight away.
 */
package com.gallavik.cravity.Place;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.R;
import com.gallavik.cravity.Stadium.StadiumActivity;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;

// Scans the ticket's QR code, finds the ticket in the seats file, saves it and shows the result.
public class PlaceActivity extends BaseActivity {
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanner runs as a separate activity; REQUEST_SCAN lets onActivityResult tell its
        // result apart from any other.
        Intent scan = new Intent(this, CaptureActivity.class);
        scan.setAction(Intents.Scan.ACTION);
        startActivityForResult(scan, REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK) {
            finish();
            return;
        }

        String barcode = data.getStringExtra(Intents.Scan.RESULT);
        JSONObject seats = StadiumActivity.loadSeats(this);
        // With no seats file the empty array makes the loop do nothing, so the unknown-ticket
        // alert is shown.
        JSONArray tickets = seats == null ? new JSONArray() : seats.optJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            // Strings must match exactly, and the first matching ticket wins, so of two tickets
            // with the same barcode the earlier one is saved.
            if (tickets.optJSONObject(i).optString("barcode").equals(barcode)) {
                StadiumActivity.saveSeat(this, seats.optString("concertDate"), tickets.optJSONObject(i));
                startActivity(new Intent(this, PlaceResultActivity.class));
                finish();
                return;
            }
        }
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_SEAT_UNKNOWN_TICKET), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
