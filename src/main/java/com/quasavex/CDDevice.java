package com.quasavex;

import android.os.Build;

/**
 * The device rules of the camera layer, read from android.os.Build.
 */
class CDDevice {

    /**
     * Samsung phones get the Galaxy camera parameters (phase AF, spot metering, OIS).
     */
    static boolean isGalaxy() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * On Galaxy phones the preview callback is set once per open and kept until the camera is
     * released; elsewhere it is set with each preview and removed when the preview stops.
     */
    static boolean keepsPreviewCallback() {
        return isGalaxy();
    }

    /**
     * Optical stabilization stays off on Galaxy phones before Android 6.
     */
    static boolean isOisDisabled() {
        return isGalaxy() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Captures are only stopped, never aborted, on the Nexus 7, which CDCamera2 also treats as
     * its workaround device.
     */
    static boolean canAbortCaptures() {
        return !"Nexus 7".equals(Build.MODEL);
    }
}
