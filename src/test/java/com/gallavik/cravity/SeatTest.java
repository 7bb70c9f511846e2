/*
 * Drives the seat features against a played light stick and the local stub server. Connecting
 * downloads the seat file, and the app then writes C5, C7 and C9 to the stick. Choosing a stadium
 * seat or scanning a ticket stores the seat and writes a C1 frame. A background check reads C6, C8
 * and CA back and compares them with the stored seat. State is shared through the GeneralHelper
 * instance and the Stick, and readStickData checks each request before playing its answer, so the
 * helpers must run in protocol order.
 */
package com.gallavik.cravity;

import static com.gallavik.cravity.AppTestHelper.click;
import static com.gallavik.cravity.AppTestHelper.idle;
import static com.gallavik.cravity.AppTestHelper.waitFor;
import static com.gallavik.cravity.AppTestHelper.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.cravity.Helper.GeneralHelper;
import com.gallavik.cravity.Main.MainActivity;
import com.gallavik.cravity.Place.PlaceActivity;
import com.gallavik.cravity.Place.PlaceResultActivity;
import com.gallavik.cravity.Stadium.StadiumActivity;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

// The seat (stadium list, QR ticket, result screen) and the stick's data check
// after connecting.
@RunWith(RobolectricTestRunner.class)
public class SeatTest {
    /**
     * Numbers 1 to 33. readStickData with CA starting at 20 plays answers that cover the same
     * range: C6 carries 1–12, C8 12–20 and CA 20–33, so 12 and 20 each appear in two answers.
     */
    private static final String SEAT_DATA = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33";
    @Rule
    public final AppTestHelper server = new AppTestHelper();
    private Stick stick;
    private GeneralHelper helper;

    @Before
    public void setUp() throws Exception {
        // Served before any activity starts, so the seat search that follows connecting finds the
        // seat file and stores its version.
        server.serveStub("/api/v1/seats/search/current");
        stick = new Stick();
        // The app's own GeneralHelper for the test application, so values set or read here are the
        // ones the activities use.
        helper = GeneralHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    // An interactive data answer: FF, code, length, the success flag, then numbers from first on.
    private void answer(int code, int count, int flag, int first) {
        // The length byte counts the flag plus count − 1 numbers, so the frame is count + 4 bytes
        // long. For example, answer(0xC5, 13, 1, 0) gives 17 bytes: FF C5 0D 01, then the numbers
        // 0 to 11, then FF.
        int[] bytes = new int[count + 4];
        bytes[0] = 0xFF;
        bytes[1] = code;
        bytes[2] = count;
        bytes[3] = flag;
        for (int i = 1; i < count; i++) {
            bytes[3 + i] = first + i - 1;
        }
        bytes[bytes.length - 1] = 0xFF;
        stick.answer(bytes);
    }

    // The stick's answers to the blank C5, C7 and C9 writes, each sent 500 ms after the last answer.
    private void answerZeroWrites() throws InterruptedException {
        // The latest write recorded by the stick must have no bytes at this point; each answer is
        // then played 600 ms after the one before, past the 500 ms spacing.
        assertEquals(0, stick.written().length);
        answer(0xC5, 13, 1, 0);
        idle(600);
        answer(0xC7, 10, 1, 0);
        idle(600);
        answer(0xC9, 15, 1, 0);
    }

    private byte[] written(int length) {
        // Keeps only the frame head of the latest write. Arrays.copyOf pads a shorter write with
        // zeros, so a short frame fails the array comparison instead of throwing.
        return Arrays.copyOf(stick.written(), length);
    }

    private MainActivity connectedMainWithSeats() throws Exception {
        MainActivity main = server.connectedMain(stick);
        // The stored seat file version becomes "1" once the stubbed seat search has been handled.
        // The extra second lets the writes that follow the download reach the stick before a test
        // checks them.
        waitFor(() -> "1".equals(helper.getSeatFileVersion()));
        idle(1000);
        return main;
    }

    private Intent openSeat(MainActivity main) {
        // Position 2 of the side list is the seat row. Which screen it opens depends on the saved
        // state: StadiumActivity without QR use, PlaceActivity with it, and PlaceResultActivity
        // once a ticket is saved.
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(2);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aNewSeatsFileIsDownloadedAndTheStickDataZeroedThroughC5C7C9() throws Exception {
        connectedMainWithSeats();
        // The downloaded seat list must be loadable from storage before the stick's answers are
        // played.
        assertNotNull(StadiumActivity.loadSeats(RuntimeEnvironment.getApplication()));
        answerZeroWrites();
        assertNotNull(waitForMessage("New seat data was downloaded. Please register your seat again."));
        // After the C5, C7 and C9 answers the stored control data is the empty string.
        assertEquals("", helper.getConcertAllData().getControlData());
    }

    @Test
    public void theStadiumChoiceIsSavedAndWrittenToTheStickAsC1() throws Exception {
        MainActivity main = connectedMainWithSeats();
        Intent stadiumIntent = openSeat(main);
        assertEquals(StadiumActivity.class.getName(), stadiumIntent.getComponent().getClassName());
        // The stadium screen is built from the very intent that Main started, so its extras are
        // the ones the app passed.
        StadiumActivity stadium = Robolectric.buildActivity(StadiumActivity.class, stadiumIntent).setup().get();
        ListView seats = stadium.findViewById(R.id.stadium_listview);
        assertEquals("Sector 1, row 1, seat 101", seats.getAdapter().getItem(1));
        shadowOf(seats).performItemClick(1);
        idle(100);

        // Bytes are signed here: -1 is 0xFF and -63 is 0xC1. The frame is FF, C1, length 4, four
        // seat bytes and FF.
        assertArrayEquals(new byte[]{-1, -63, 4, 1, 1, 1, 1, -1}, written(8));
        assertEquals("2027-03-14", helper.getConcertDate());
        // Picking the seat also stores its control data; only its first two numbers are checked.
        assertTrue(helper.getConcertAllData().getControlData().startsWith("21,24,"));
        assertTrue(stadium.isFinishing());
    }

    @Test
    public void theScannedTicketIsSavedShownAndWrittenAndAnUnknownOneIsTold() throws Exception {
        MainActivity main = connectedMainWithSeats();
        // With QR use set, the seat row opens PlaceActivity, which starts the scanner for a
        // result.
        helper.setAppUseQRcode(1);
        Intent placeIntent = openSeat(main);
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, placeIntent).setup().get();
        Intent scan = shadowOf(place).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer is handed back as the "SCAN_RESULT" extra of the result intent.
        shadowOf(place).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CRV-20270314-0003"));
        assertTrue(place.isFinishing());
        assertEquals(PlaceResultActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());

        // The same seat row now leads to the result screen and flags that a ticket is stored.
        Intent resultIntent = openSeat(main);
        assertTrue(resultIntent.getBooleanExtra("hasBarcode", false));
        PlaceResultActivity result = Robolectric.buildActivity(PlaceResultActivity.class, resultIntent).setup().get();
        assertEquals("Concert date: 2027-03-14\nSector 1, row 2, seat 15",
                ((TextView) result.findViewById(R.id.place_result_textview)).getText().toString());
        idle(100);
        // The seat from the scanned ticket goes to the stick as C1 with the bytes 1, 2, 0, 15.
        assertArrayEquals(new byte[]{-1, -63, 4, 1, 2, 0, 15, -1}, written(8));

        // Reuses the place intent from before; an unknown code shows a message, and confirming it
        // closes the screen.
        PlaceActivity unknown = Robolectric.buildActivity(PlaceActivity.class, placeIntent).setup().get();
        shadowOf(unknown).receiveResult(shadowOf(unknown).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "NOT-A-TICKET"));
        click(waitForMessage("This ticket is not in the seat data."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(unknown.isFinishing());
    }

    // Reads the stick's data (C6, C8, CA), the CA answer with the given success flag and first number.
    private void readStickData(MainActivity main, int caFlag, int caFirst) throws Exception {
        // Starts the read: the app writes FF C6 00 FF, then C8 and CA, each only after the answer
        // to the one before. -58, -56 and -54 are 0xC6, 0xC8 and 0xCA as signed bytes.
        main.doBackgroundVersionCheck();
        idle(600);
        assertArrayEquals(new byte[]{-1, -58, 0, -1}, written(4));
        answer(0xC6, 13, 1, 1);
        idle(600);
        assertArrayEquals(new byte[]{-1, -56, 0, -1}, written(4));
        answer(0xC8, 10, 1, 12);
        idle(600);
        assertArrayEquals(new byte[]{-1, -54, 0, -1}, written(4));
        answer(0xCA, 15, caFlag, caFirst);
    }

    @Test
    public void theStickDataIsComparedWithTheSavedSeat() throws Exception {
        // Seat file version "1" and a far concert date are stored before connecting, together with
        // the saved control data that the stick's answers are compared against.
        helper.setSeatFileVersion("1");
        helper.setConcertDate("2099-12-31");
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        data.setControlData(SEAT_DATA);
        helper.setConcertAllData(data);
        MainActivity main = server.connectedMain(stick);

        // CA starting at 20 carries 20–33. Half a second later the latest write is still the CA
        // request, so no reset or message follows.
        readStickData(main, 1, 20);
        idle(500);
        assertArrayEquals(new byte[]{-1, -54, 0, -1}, written(4));
        // CA starting at 21 carries 21–34, so the last number no longer matches SEAT_DATA.
        readStickData(main, 1, 21);
        click(waitForMessage("The light stick's data differs from your registered seat. Please register your seat again."), DialogInterface.BUTTON_POSITIVE);
        // A zero success flag in the CA answer gives the read-failure message instead of a
        // comparison.
        readStickData(main, 0, 20);
        click(waitForMessage("The light stick's data could not be read."), DialogInterface.BUTTON_POSITIVE);

        // With a past date, a successful read leads to the C5, C7, C9 reset writes and the reset
        // message, and the seat row opens the stadium list again.
        helper.setConcertDate("2020-01-01");
        readStickData(main, 1, 20);
        idle(600);
        answerZeroWrites();
        assertNotNull(waitForMessage("The concert date has passed, so the light stick's data was reset."));
        assertEquals(StadiumActivity.class.getName(), openSeat(main).getComponent().getClassName());
    }

    @Test
    public void controlDataIsZeroOnlyWhenEveryNumberIsAndATicketIsDueAfterItsDate() {
        assertTrue(helper.isControlDataZero("0,0,0"));
        assertFalse(helper.isControlDataZero("0,0,1"));

        // No concert date is stored yet, so this is false. Today's date is also false, and only
        // the past date gives true.
        assertFalse(helper.ticketValidData());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        helper.setConcertDate(today);
        assertFalse(helper.ticketValidData());
        helper.setConcertDate("2020-01-01");
        assertTrue(helper.ticketValidData());
    }
}
