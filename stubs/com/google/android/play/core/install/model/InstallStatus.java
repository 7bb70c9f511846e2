// Stand-in for Play Core's in-app update API (not served here): only the members the app calls.
package com.google.android.play.core.install.model;

public class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADED = 11;
}
