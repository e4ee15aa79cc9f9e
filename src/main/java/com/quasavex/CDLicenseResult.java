package com.quasavex;

import java.util.Date;

/**
 * The outcome of a licence activation, as CDLicense hands it to its CDLicenseResultListener.
 */
public class CDLicenseResult {

    public enum CDLicenseStatus {
        activated, expired, invalid, networkIssue
    }

    public final CDLicenseStatus status;
    public final String message;
    /** The expiration date as text, or null when the licence holds none. */
    public final String expiration;
    public final Date expirationDate;

    public CDLicenseResult(CDLicenseStatus status, String message) {
        this(status, message, null, null);
    }

    public CDLicenseResult(CDLicenseStatus status, String message, String expiration, Date expirationDate) {
        this.status = status;
        this.message = message;
        this.expiration = expiration;
        this.expirationDate = expirationDate;
    }
}
