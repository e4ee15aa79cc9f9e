/*
 * Checks CDLicense's responses to bad input: an empty key, a key that gives no expiration date,
 * and a licence file loaded from the main thread. Each case is reported through the callback as
 * invalid. The file also checks the private statusFromCode mapping. The callbacks collect into
 * results, so each test can check how many answers arrived and when.
 */
package com.quasavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quasavex.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    private final List<CDLicenseResult> results = new ArrayList<>();

    @Before
    public void setContext() {
        PrefUtil.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void emptyKeyIsInvalidAtOnce() {
        // The empty key is answered at once, with no looper run, so the callback is synchronous
        // here.
        CDLicense.shared.activateLicense("", results::add);

        assertEquals(1, results.size());
        assertEquals(CDLicenseResult.CDLicenseStatus.invalid, results.get(0).status);
    }

    @Test
    public void keyIsRefusedWithoutExpirationDate() {
        CDLicense.shared.setCustomerID("ACME-42");
        // The key is refused even with a customer ID set, and the refusal also leaves both
        // licensed lists empty and the licence inactive.
        CDLicense.shared.activateLicense("ABCDEFGHIJ-0001", results::add);

        assertEquals(1, results.size());
        assertEquals(CDLicenseResult.CDLicenseStatus.invalid, results.get(0).status);
        assertNull(results.get(0).expirationDate);
        assertFalse(CDLicense.shared.isActivated());
        assertTrue(CDLicense.shared.getLicensedSymbologies().isEmpty());
        assertTrue(CDLicense.shared.getLicensedPerformanceFeatures().isEmpty());
    }

    @Test
    public void licenseFileIsRefusedOnTheMainThread() {
        // Nothing arrives synchronously; the refusal is posted to the main looper and appears only
        // after that looper is idled.
        CDLicense.shared.loadLicenseFile("/sdcard/LicenseFile.v2c", results::add);
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(CDLicenseResult.CDLicenseStatus.invalid, results.get(0).status);
        assertFalse(CDLicense.shared.isActivated());
    }

    @Test
    public void statusFromCodeMapsEachCode() throws Exception {
        // statusFromCode is private, so it is reached by reflection; renaming it or changing its
        // int parameter breaks this test at run time, not at compile time.
        Method statusFromCode = CDLicense.class.getDeclaredMethod("statusFromCode", int.class);
        statusFromCode.setAccessible(true);

        assertEquals(CDLicenseResult.CDLicenseStatus.activated, statusFromCode.invoke(CDLicense.shared, 0));
        assertEquals(CDLicenseResult.CDLicenseStatus.activated, statusFromCode.invoke(CDLicense.shared, 65));
        assertEquals(CDLicenseResult.CDLicenseStatus.expired, statusFromCode.invoke(CDLicense.shared, 2));
        assertEquals(CDLicenseResult.CDLicenseStatus.invalid, statusFromCode.invoke(CDLicense.shared, 1));
        assertEquals(CDLicenseResult.CDLicenseStatus.invalid, statusFromCode.invoke(CDLicense.shared, -1));
    }
}
