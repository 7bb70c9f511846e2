/*
 * Keeps one process-wide, duplicate-free list of names for scan filtering.
 */
package com.gallavik.cravity.Helper;

import java.util.ArrayList;
import java.util.List;

// The device names that the scan looks for.
public class BlueToothHelper {
    private static final BlueToothHelper instance = new BlueToothHelper();
    private final List<String> mSearchNames = new ArrayList<>();

    public static BlueToothHelper getInstance() {
        return instance;
    }

    public void addSearchName(String name) {
        if (mSearchNames.contains(name) == false) {
            mSearchNames.add(name);
        }
    }

    public boolean isSearchName(String name) {
        // A device without a name never matches.
        return name != null && mSearchNames.contains(name);
    }
}
