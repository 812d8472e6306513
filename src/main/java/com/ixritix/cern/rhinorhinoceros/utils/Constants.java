/*
 * Holds a shared rotation lookup table, filled once by the static block when the class loads.
 */
package com.ixritix.cern.rhinorhinoceros.utils;

import android.util.SparseIntArray;
import android.view.Surface;

public class Constants {

    /**
     * Display rotation to the degrees that MediaRecorder.setOrientationHint takes.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        // For example, looking up ROTATION_90 yields 0 degrees.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
