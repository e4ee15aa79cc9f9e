package com.quasavex.listeners;

import com.quasavex.CDLicenseResult;

/**
 * Receives the result of CDLicense.activateLicense or CDLicense.loadLicenseFile.
 */
public interface CDLicenseResultListener {
    void onActivationResult(CDLicenseResult result);
}
