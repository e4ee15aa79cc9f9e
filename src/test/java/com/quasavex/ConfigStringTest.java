/*
 * Checks CDUtilities.applyConfigString against two read-backs: sent, which reads the value the
 * decoder holds, and stored, which reads the preference file. The string is split on '#', and each
 * entry carries an id, a value and a third field. The tests show that this third field decides
 * whether the value is also stored. They also show that malformed entries are skipped while a bad
 * number ends the call with an exception.
 */
package com.quasavex;

import static com.quasavex.PerformanceFeaturesTest.sent;
import static com.quasavex.PerformanceFeaturesTest.sentText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quasavex.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The '#' config strings of CDUtilities.applyConfigString.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStringTest {

    @Before
    public void setContext() {
        // PrefUtil needs a context before stored can read anything, so this runs before each test.
        PrefUtil.setContext(RuntimeEnvironment.getApplication());
    }

    /** The value stored in the preference file under key, or -1. */
    static int stored(String key) {
        // -1 is the default here, so a -1 result means the key was not written in this test.
        return PrefUtil.getStoredSettingsFromPreferencesInt(key, -1);
    }

    @Test
    public void entriesAreSentAndStoredOnlyWhenPersisted() {
        // The entry for 112 has value 0, so its sent check cannot tell a sent 0 from an unsent
        // one; only the -1 for the second key shows the effect of the 0 third field.
        CDUtilities.applyConfigString("XXXX#111 1 1#112 0 0#YY");

        assertEquals(1, sent(111));
        assertEquals(1, stored("CDSDK_SYM_Code39_Enable"));
        assertEquals(0, sent(112));
        assertEquals(-1, stored("CDSDK_SYM_Code93_Enable"));
    }

    @Test
    public void valuesAreNormalisedPerSetting() {
        CDUtilities.applyConfigString("XXXX#140 2 1#261 1 1#204 7 1#239 3 1#YY");

        // Values are not always passed through as given: 2 for 140 reaches the decoder as 0 and 1
        // for 261 as 0, while 7 for 204 and 3 for 239 arrive unchanged.
        assertEquals(0, sent(140));
        assertEquals(1, stored("CDSDK_SYM_Code39_StripStartStopChar"));
        assertEquals(0, sent(261));
        assertEquals(8, stored("CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone"));
        assertEquals(7, sent(204));
        assertEquals(3, sent(239));
    }

    @Test
    public void quotedValuesGoToStringSettings() {
        // The quoted value keeps its space and its '#' as one value, so it is read back as 7
        // characters under 806.
        CDUtilities.applyConfigString("XXXX#806 \"(01) #x\" 1#YY");

        assertEquals("(01) #x", sentText(806, 7));
        assertEquals("(01) #x", PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_GS1Parsing_String", ""));
    }

    @Test
    public void malformedEntriesAreSkipped() {
        // The blank entry, the two-field 142 entry and the 143 entry with a doubled space are
        // skipped, while 144 is stored; the second string, with no segment after its entry, stores
        // nothing.
        CDUtilities.applyConfigString("XXXX#  #142 1#143  1 1#144 1 1#YY");
        CDUtilities.applyConfigString("#145 1 1");

        assertEquals(-1, stored("CDSDK_SYM_Plessey_Enable"));
        assertEquals(-1, stored("CDSDK_SYM_MSIPlessey_Enable"));
        assertEquals(1, stored("CDSDK_SYM_Telepen_Enable"));
        assertEquals(-1, stored("CDSDK_SYM_Trioptic_Enable"));
    }

    @Test
    public void aBadNumberStopsTheRest() {
        // The NumberFormatException from "x" reaches the caller; 147, which comes before it, is
        // already stored, while the entry after it is not applied.
        assertThrows(NumberFormatException.class,
                () -> CDUtilities.applyConfigString("XXXX#147 1 1#148 x 1#149 1 1#YY"));

        assertEquals(1, stored("CDSDK_SYM_Matrix2Of5_Enable"));
        assertEquals(-1, stored("CDSDK_SYM_Code49_Enable"));
    }
}
