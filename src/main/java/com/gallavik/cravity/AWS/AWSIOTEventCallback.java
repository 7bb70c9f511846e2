/*
 * Receives the text of each concert-mode message, which AWSIOTHandler delivers on the main thread.
 */
package com.gallavik.cravity.AWS;

public interface AWSIOTEventCallback {
    void onEvent(String data);
}
