// Stand-in for Play Core's in-app update API (not served here): only the members the app calls.
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
