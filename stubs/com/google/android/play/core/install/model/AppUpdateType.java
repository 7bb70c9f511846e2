// Stand-in for Play Core's in-app update API (not served here): only the members the app calls.
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
