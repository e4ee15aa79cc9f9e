/*
 * Checks that each CDPerformanceFeatures setter is read back by its getter and writes matching ids
 * into the decoder. The test reads those ids back through sent and sentText. The two helpers are
 * static and package-visible, so ConfigStringTest and SymbologyTest read the decoder the same way.
 * All tests work on the shared CDPerformanceFeatures instance, after setContext has given PrefUtil
 * the application.
 */
package com.quasavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasavex.CDPerformanceFeatures.CDDPM;
import com.quasavex.CDPerformanceFeatures.CDDataParsing;
import com.quasavex.CDPerformanceFeatures.CDPerformanceType;
import com.quasavex.CDPerformanceFeatures.CDVerifier;
import com.quasavex.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PerformanceFeaturesTest {

    private final CDPerformanceFeatures features = CDPerformanceFeatures.shared;

    @Before
    public void setContext() {
        PrefUtil.setContext(RuntimeEnvironment.getApplication());
    }

    /** The value that the decoder (NativeLib) holds under id. */
    static int sent(int id) {
        // Reads index 0 under id; sentText reads further indices of the same id.
        return NativeLib.instance.CRD_Get(1, id, 0);
    }

    /** The text that the decoder holds under id, one byte a character. */
    static String sentText(int id, int length) {
        // Each index holds one character code, so reading indices 0 to length - 1 rebuilds the
        // text; the caller passes the length of the text it expects.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append((char) NativeLib.instance.CRD_Get(1, id, i));
        }
        return text.toString();
    }

    @Test
    public void lowContrastIsStoredAndSent() {
        features.setLowContrast(true);
        assertTrue(features.getLowContrast());
        assertEquals(1, sent(355));

        features.setLowContrast(false);
        assertFalse(features.getLowContrast());
        assertEquals(0, sent(355));
    }

    @Test
    public void dpmSendsOnlyItsOwnMode() {
        features.setDPM(CDDPM.dotPeenLightOnDark);
        // Switching from dotPeenLightOnDark to laserChemEtch puts 360 back to 0 and sets 361, so
        // only the current mode's id reads 1.
        features.setDPM(CDDPM.laserChemEtch);

        assertEquals(CDDPM.laserChemEtch, features.getDPM());
        assertEquals(0, sent(360));
        assertEquals(1, sent(361));

        features.setDPM(CDDPM.disable);
        assertEquals(CDDPM.disable, features.getDPM());
        assertEquals(0, sent(361));
    }

    @Test
    public void dataFormattingNeedsAConfigStringOfTwoCharacters() {
        // "AB#12" is kept whole, '#' included, and written as five characters under 804, with 810
        // set to 1.
        features.setDataFormatting(true, "AB#12");
        assertTrue(features.getDataFormatting());
        assertEquals("AB#12", features.getConfigStringForDataFormatting());
        assertEquals(1, sent(810));
        assertEquals("AB#12", sentText(804, 5));

        // " x " is refused even though enabling is asked: formatting turns off, the kept string is
        // cleared and 810 goes back to 0.
        features.setDataFormatting(true, " x ");
        assertFalse(features.getDataFormatting());
        assertEquals("", features.getConfigStringForDataFormatting());
        assertEquals(0, sent(810));
    }

    @Test
    public void dataParsingStoresAndSendsEachMode() {
        CDDataParsing[] modes = {CDDataParsing.dlParsing, CDDataParsing.jsonParsing, CDDataParsing.strMatchReplace,
                CDDataParsing.gs1Parsing, CDDataParsing.udiParsing, CDDataParsing.isoParsing};
        // Codes and buffer ids line up with modes by index; dlParsing and jsonParsing share buffer
        // 803, and no mode here sends 3.
        int[] codes = {1, 2, 4, 5, 6, 7};
        int[] bufferIds = {803, 803, 805, 806, 807, 808};
        for (int i = 0; i < modes.length; i++) {
            String config = "cfg" + i;
            features.setDataParsing(modes[i], config);

            assertEquals(modes[i], features.getDataParsing());
            assertEquals(config, features.getConfigStringForDataParsing(modes[i]));
            assertEquals(codes[i], sent(811));
            // Every config is "cfg" plus one digit, so four characters are read back.
            assertEquals(config, sentText(bufferIds[i], 4));
        }

        // Disabling accepts a null string; it sets 811 to 0 but keeps each mode's stored string,
        // as the isoParsing check shows.
        features.setDataParsing(CDDataParsing.disable, null);
        assertEquals(CDDataParsing.disable, features.getDataParsing());
        assertEquals(0, sent(811));
        assertEquals("cfg5", features.getConfigStringForDataParsing(CDDataParsing.isoParsing));
    }

    @Test
    public void verificationIsStoredAndSent() {
        features.setVerification(CDVerifier.aimdpm);

        assertEquals(CDVerifier.aimdpm, features.getVerification());
        assertEquals(2, sent(35));
    }

    @Test
    public void performanceTypeNames() {
        assertEquals("Low Contrast", features.getStringFromPerformanceType(CDPerformanceType.lowContrast));
        assertEquals("Parse UDI", features.getStringFromPerformanceType(CDPerformanceType.udiParsing));
        // verifier has no name of its own and comes back as "Undefined".
        assertEquals("Undefined", features.getStringFromPerformanceType(CDPerformanceType.verifier));
    }
}
