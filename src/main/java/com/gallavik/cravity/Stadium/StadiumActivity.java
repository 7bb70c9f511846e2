/*
 * Lists every ticket of the seats file as a formatted sector, row and seat. Tapping a ticket saves
 * it as the chosen seat, broadcasts it and closes the screen. Without a seats file an alert is
 * shown, and its button closes the screen. The static helpers loadSeats, saveSeat and sendSeat are
 * also called by PlaceActivity and PlaceResultActivity, so a scanned ticket and a ticket picked
 * here are stored and sent the same way.
 */
package com.gallavik.cravity.Stadium;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Common.Service.BLEService;
import com.gallavik.cravity.Helper.DownloadHelper;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;

import org.json.JSONArray;
import org.json.JSONObject;

// The manual seat choice: the seats of the downloaded seats file; the chosen one is saved and
// sent to the stick.
public class StadiumActivity extends BaseActivity {

    // The saved seat and the control data that the stick should hold.
    public static class ConcertAllData {
        private int sector;
        private int row;
        private int seat;
        /**
         * Starts as an empty string rather than null, so a data object that never received control
         * data still returns a string.
         */
        private String controlData = "";

        public int getSector() { return sector; }
        public void setSector(int sector) { this.sector = sector; }
        public int getRow() { return row; }
        public void setRow(int row) { this.row = row; }
        public int getSeat() { return seat; }
        public void setSeat(int seat) { this.seat = seat; }
        public String getControlData() { return controlData; }
        public void setControlData(String controlData) { this.controlData = controlData; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stadium);

        final JSONObject seats = loadSeats(this);
        if (seats == null) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_SEAT_NO_DATA), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Returns without building the list; finish only runs once the alert's button is
            // pressed.
            return;
        }

        final JSONArray tickets = seats.optJSONArray("tickets");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // optInt gives 0 for a missing field, so a ticket without a row is still listed, for
            // example as sector 3, row 0, seat 5.
            adapter.add(getString(R.string.kSTRING_SEAT_FORMAT, ticket.optInt("sector"), ticket.optInt("row"), ticket.optInt("seat")));
        }
        ListView listView = findViewById(R.id.stadium_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes tickets directly because the adapter rows were added
                // in array order; the object returned by saveSeat is what gets broadcast.
                sendSeat(StadiumActivity.this, saveSeat(StadiumActivity.this, seats.optString("concertDate"), tickets.optJSONObject(position)));
                finish();
            }
        });
    }

    // The seats file that MainActivity downloads: {"concertDate": "yyyy-MM-dd", "tickets": [{"barcode",
    // "sector", "row", "seat", "controlData"}]}, or null before its download.
    public static JSONObject loadSeats(Context context) {
        return DownloadHelper.getInstance(context).loadLocalVersion("cravity_current.json");
    }

    // Saves the ticket as the chosen seat of the concert on that date.
    public static ConcertAllData saveSeat(Context context, String concertDate, JSONObject ticket) {
        ConcertAllData data = new ConcertAllData();
        // Through the opt getters, a missing number becomes 0 and missing control data an empty
        // string.
        data.setSector(ticket.optInt("sector"));
        data.setRow(ticket.optInt("row"));
        data.setSeat(ticket.optInt("seat"));
        data.setControlData(ticket.optString("controlData"));
        // Date and seat are stored separately in GeneralHelper; PlaceResultActivity reads both
        // back.
        GeneralHelper.getInstance(context).setConcertDate(concertDate);
        GeneralHelper.getInstance(context).setConcertAllData(data);
        return data;
    }

    // Hands the seat to MainActivity, which writes it to the stick.
    public static void sendSeat(Context context, ConcertAllData data) {
        Intent intent = new Intent(BLEService.ACTION_ADD_SEAT);
        // Only sector, row and seat go into the broadcast; the control data stays in the stored
        // object.
        intent.putExtra("sector", data.getSector());
        intent.putExtra("row", data.getRow());
        intent.putExtra("seat", data.getSeat());
        // sendBroadcast returns at once; nothing here waits for the stick to reply.
        context.sendBroadcast(intent);
    }
}
