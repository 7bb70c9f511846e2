/*
 * Holds the UUID of the Bluetooth standard Heart Rate Measurement characteristic.
 */
package com.gallavik.cravity.Connect;

public class GattAttributes {
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
