/*
 * Checks how CDUtilities.parseSymbologyMaskHigh and parseSymbologyMaskLow turn mask bits into a
 * set of symbology types. Along the way they write each type's settings to preferences and to the
 * decoder. With the second argument false, those settings are reset to defaults, which overrides
 * values set earlier through a config string. With true, the stored values are sent to the decoder
 * again. The file also checks the GS1 DataBar and composite code setters and how single result
 * values map to types, reading everything back through stored and sent.
 */
package com.quasavex;

import static com.quasavex.ConfigStringTest.stored;
import static com.quasavex.PerformanceFeaturesTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasavex.CDSymbology.CDSymbologyType;
import com.quasavex.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The symbology settings as the licence code loads them: CDUtilities.parseSymbologyMaskHigh/Low
 * through CDSymbology.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbologyTest {

    @Before
    public void setContext() {
        PrefUtil.setContext(RuntimeEnvironment.getApplication());
    }

    private static HashSet<CDSymbologyType> types(CDSymbologyType... types) {
        return new HashSet<>(Arrays.asList(types));
    }

    @Test
    public void highMaskResetsItsSymbologiesToTheDefaults() {
        // These persisted entries hold non-default values, so the asserts below show that the mask
        // call resets them.
        CDUtilities.applyConfigString("XXXX#102 0 1#210 1 1#502 6 1#YY");

        // (1 << 2) | (1 << 13) is 8196; the same value passed to symbologyTypeHigh further down
        // maps to undefined.
        assertEquals(types(CDSymbologyType.qrCode, CDSymbologyType.code128),
                CDUtilities.parseSymbologyMaskHigh((1 << 2) | (1 << 13), false));
        assertEquals(1, stored("CDSDK_SYM_QR_ENABLE"));
        assertEquals(1, sent(102));
        assertEquals(1, stored("CDSDK_SYM_MicroQR_Enable"));
        assertEquals(0, stored("CDSDK_SYM_QR_Mirror"));
        assertEquals(0, sent(210));
        assertEquals(0, stored("CDSDK_SYM_Code128_MinimumLength"));
        assertEquals(0, sent(502));
    }

    @Test
    public void debugModeSendsTheStoredValuesAgain() {
        CDUtilities.applyConfigString("XXXX#102 0 1#502 6 1#YY");
        // Writes to the decoder only, so before the call the decoder disagrees with the
        // preferences.
        NativeLib.instance.setConfigInteger(102, 1);
        NativeLib.instance.setConfigInteger(502, 0);

        // With true, the stored 0 and 6 are sent back over the 1 and 0 just written, and the
        // preferences stay as they were.
        CDUtilities.parseSymbologyMaskHigh((1 << 2) | (1 << 13), true);
        assertEquals(0, sent(102));
        assertEquals(0, stored("CDSDK_SYM_QR_ENABLE"));
        assertEquals(6, sent(502));
        assertEquals(6, stored("CDSDK_SYM_Code128_MinimumLength"));
    }

    @Test
    public void databarBitsForceOmniTruncatedOnly() {
        // Stacked on and omniTruncated off are the opposite of the expected outcome, so the
        // asserts show the mask forcing both.
        CDSymbology.GS1Databar.setStacked(true);
        CDSymbology.GS1Databar.setOmniTruncated(false);

        // 0x1F << 19 sets the five bits 19 to 23, yet only omniTruncated ends up on, with 119 sent
        // as 1 and 120 to 123 as 0.
        CDUtilities.parseSymbologyMaskHigh(0x1F << 19, false);
        assertTrue(CDSymbology.GS1Databar.getOmniTruncated());
        assertEquals(1, sent(119));
        assertFalse(CDSymbology.GS1Databar.getStacked());
        assertFalse(CDSymbology.GS1Databar.getLimited());
        assertFalse(CDSymbology.GS1Databar.getExpanded());
        assertFalse(CDSymbology.GS1Databar.getExpandedStacked());
        assertEquals(0, sent(120) + sent(121) + sent(122) + sent(123));
    }

    @Test
    public void bit26TurnsQrModel1On() {
        assertEquals(types(CDSymbologyType.qrCode, CDSymbologyType.qrCodeModel1),
                CDUtilities.parseSymbologyMaskHigh((1 << 2) | (1 << 26), false));
        assertEquals(1, stored("CDSDK_SYM_QR_Model1"));
        assertEquals(1, sent(129));

        // Without bit 26 the next call sends 129 as 0, so Model 1 is switched off rather than left
        // as it was.
        CDUtilities.parseSymbologyMaskHigh(1 << 2, false);
        assertEquals(0, sent(129));
    }

    @Test
    public void lowMaskResetsPostalAndTwoOfFiveSymbologies() {
        // Non-default values for 153 and 518 that the low mask call is expected to reset.
        CDUtilities.applyConfigString("XXXX#153 0 1#518 2 1#YY");

        assertEquals(types(CDSymbologyType.uspsPostnet, CDSymbologyType.hongkong2of5),
                CDUtilities.parseSymbologyMaskLow((1 << 12) | (1 << 21), false));
        assertEquals(1, sent(153));
        assertEquals(1, stored("CDSDK_SYM_HongKong2Of5_Enable"));
        assertEquals(0, stored("CDSDK_SYM_HongKong2Of5_Checksum"));
        assertEquals(0, sent(518));
    }

    @Test
    public void interleaved2Of5LengthDefaultsTo8() {
        // Bit 11 alone writes the default 8 both to the preference and under 204.
        CDUtilities.parseSymbologyMaskHigh(1 << 11, false);

        assertEquals(8, stored("CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone"));
        assertEquals(8, sent(204));
    }

    @Test
    public void anEmptyMaskGivesNoSymbologiesAndClearsTheFlags() {
        CDSymbology.setReducedAggressiveness(true);
        CDSymbology.setSendAIMSymbID(true);

        // Neither the low mask nor a high mask with true touches reducedAggressiveness; only the
        // high mask with false clears both flags.
        assertTrue(CDUtilities.parseSymbologyMaskLow(0, false).isEmpty());
        assertTrue(CDUtilities.parseSymbologyMaskHigh(0, true).isEmpty());
        assertTrue(CDSymbology.getReducedAggressiveness());
        assertTrue(CDUtilities.parseSymbologyMaskHigh(0, false).isEmpty());
        assertFalse(CDSymbology.getReducedAggressiveness());
        assertFalse(CDSymbology.getSendAIMSymbID());
    }

    @Test
    public void eachSetterIsReadBackByItsGetter() {
        CDSymbology.CompositeCode.setCompositeCodeA(false);
        CDSymbology.CompositeCode.setCompositeCodeB(true);
        CDSymbology.CompositeCode.setCompositeCodeC(false);
        assertFalse(CDSymbology.CompositeCode.getCompositeCodeA());
        assertTrue(CDSymbology.CompositeCode.getCompositeCodeB());
        assertFalse(CDSymbology.CompositeCode.getCompositeCodeC());
        // 107 reads 0 here and 1 after resetToDefaults, which also turns A back on.
        assertEquals(0, sent(107));

        CDSymbology.GS1Databar.setLimited(true);
        CDSymbology.GS1Databar.setExpanded(false);
        assertTrue(CDSymbology.GS1Databar.getLimited());
        assertFalse(CDSymbology.GS1Databar.getExpanded());

        CDSymbology.CompositeCode.resetToDefaults();
        assertTrue(CDSymbology.CompositeCode.getCompositeCodeA());
        assertEquals(1, sent(107));
    }

    @Test
    public void symbologyTypesFromResultValues() {
        // 131072 is 1 << 17; 32768 + 512 sets bits 15 and 9 and gives one combined type, while
        // 8192 + 4 sets bits 13 and 2 and gives undefined.
        assertEquals(CDSymbologyType.ean13, CDUtilities.symbologyTypeHigh(131072));
        assertEquals(CDSymbologyType.upca_CCC, CDUtilities.symbologyTypeHigh(32768 + 512));
        assertEquals(CDSymbologyType.undefined, CDUtilities.symbologyTypeHigh(8192 + 4));
        // In the low word, 1 << 24 is 16777216 and maps to canadaPost, while 1024 (bit 10) maps to
        // no type.
        assertEquals(CDSymbologyType.canadaPost, CDUtilities.symbologyTypeLow(1 << 24));
        assertEquals(CDSymbologyType.undefined, CDUtilities.symbologyTypeLow(1024));
    }
}
