package com.quasavex.listeners;

/**
 * The listener that CDLicense.generateDeviceID stores.
 */
public interface CDDeviceIdListener {
}
