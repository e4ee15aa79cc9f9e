package com.quasavex;

/**
 * Holds the licence's operating mode: CDLicense resets it when a new key is activated, then sets
 * the mode.
 */
class LicenseManager {

    static final LicenseManager instance = new LicenseManager();

    private int mode = 0;

    void reset() {
        mode = 0;
    }

    void setMode(int mode) {
        this.mode = mode;
    }
}
