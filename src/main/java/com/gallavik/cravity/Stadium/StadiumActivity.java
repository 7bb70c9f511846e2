package com.gallavik.cravity.Stadium;

import com.gallavik.cravity.Base.BaseActivity;

public class StadiumActivity extends BaseActivity {

    // The saved seat: its ticket and the control data that the stick should hold.
    public static class ConcertAllData {
        private String barcode = "";
        private int sector;
        private int row;
        private int seat;
        private String controlData = "";

        public String getBarcode() { return barcode; }
        public void setBarcode(String barcode) { this.barcode = barcode; }
        public int getSector() { return sector; }
        public void setSector(int sector) { this.sector = sector; }
        public int getRow() { return row; }
        public void setRow(int row) { this.row = row; }
        public int getSeat() { return seat; }
        public void setSeat(int seat) { this.seat = seat; }
        public String getControlData() { return controlData; }
        public void setControlData(String controlData) { this.controlData = controlData; }
    }
}
