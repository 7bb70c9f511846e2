/*
 * Reads back the concert date and seat that saveSeat stored in GeneralHelper and shows them as two
 * lines. It also broadcasts the seat through StadiumActivity.sendSeat as soon as the screen is
 * created.
 */
package com.gallavik.cravity.Place;

import android.os.Bundle;
import android.widget.TextView;

import com.gallavik.cravity.Base.BaseActivity;
import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.R;
import com.gallavik.cravity.Stadium.StadiumActivity;

// Shows the saved seat and sends it to the stick.
public class PlaceResultActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_result);

        GeneralHelper helper = GeneralHelper.getInstance(this);
        StadiumActivity.ConcertAllData data = helper.getConcertAllData();
        TextView textView = findViewById(R.id.place_result_textview);
        // The first line formats the date; the second uses the same sector, row and seat format as
        // the manual seat list in StadiumActivity.
        textView.setText(getString(R.string.kSTRING_SEAT_DATE, helper.getConcertDate()) + "\n"
                + getString(R.string.kSTRING_SEAT_FORMAT, data.getSector(), data.getRow(), data.getSeat()));

        StadiumActivity.sendSeat(this, data);
    }
}
