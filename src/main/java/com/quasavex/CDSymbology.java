/*
 * Holds the decoder's symbology settings and moves them between the preference store and the
 * decoder. Each settings table is an array of rows, {decoder id, preference key, default}, that
 * the shared helpers walk in table order: reset sends each default with a trailing 1, and reapply
 * reads each stored value with a trailing 0. The get and set helpers cover single flags. A getter
 * reads a flag by its preference key, while a setter sends the matching decoder id through
 * CDUtilities.applyBarcodeIntConfig. The two flags that have no decoder id bypass the decoder and
 * write the preference directly.
 */
package com.quasavex;

import com.quasavex.utils.PrefUtil;

/**
 * Symbology settings. Each nested class holds one symbology's settings as applyBarcodeIntConfig
 * lists them: its decoder id, its preference key and its default (enable flags on, other settings
 * 0, the Interleaved 2 of 5 length 8). resetToDefaults stores and sends the defaults;
 * reapplySettings sends the stored values to the decoder again.
 */
public class CDSymbology {

    /**
     * Decoded results reach the app's CDDecoderResultListener as one of these values, which
     * CDDecoder.decodeFrame gets by passing the native result's symbology to
     * CDUtilities.symbologyTypeHigh.
     */
    public enum CDSymbologyType {
        undefined, goCode, dataMatrix, qrCode, aztecCode, maxiCode, pdf417, microPDF417,
        databarOmniTruncatedCCA, databarOmniTruncatedCCB, databarOmniTruncatedCCC, code39,
        interleaved2of5, codabar, code128, code128_CCA, code128_CCB, code128_CCC, code93, upca,
        upca_CCA, upca_CCB, upca_CCC, upce, upce_CCA, upce_CCB, upce_CCC, ean13, ean13_CCA,
        ean13_CCB, ean13_CCC, ean8, ean8_CCA, ean8_CCB, ean8_CCC, gs1DatabarOmniTruncated, db14_CCA,
        db14_CCB, db14_CCC, gs1DatabarStacked, databarStackedCCA, databarStackedCCB,
        databarStackedCCC, gs1DatabarLimited, databarLimitedCCA, databarLimitedCCB,
        databarLimitedCCC, gs1DatabarExpanded, databarExpandedCCA, databarExpandedCCB,
        databarExpandedCCC, gs1DatabarExpandedStacked, databarExpandedStackedCCA,
        databarExpandedStackedCCB, databarExpandedStackedCCC, hanxin, qrCodeMicro, qrCodeModel1,
        gridMatrix, dotcode, qrConfigurationCode, code11, code32, plessey, msiPlessey, telepen,
        trioptic, pharmacode, matrix2of5, straight2of5, code49, codablockF, uspsPostnet, uspsPlanet,
        uspsIntelligentMail, australiaPost, dutchPost, japanPost, royalMail, upuTag, koreaPost,
        hongkong2of5, nec2of5, iata2of5, canadaPost, bc412
    }

    /**
     * Stores and sends each setting's default.
     */
    private static void reset(Object[][] settings) {
        // Rows go out in table order, so a table's enable flag, listed first, is sent before that
        // symbology's other settings.
        for (Object[] setting : settings) {
            // Column 0 must be the decoder id as a String and column 2 the default as an Integer;
            // a row of another shape throws ClassCastException here, or NullPointerException on
            // unboxing a null default. The trailing 1, against the 0 in reapply, is the only
            // difference between the two calls.
            CDUtilities.applyBarcodeIntConfig((String) setting[0], (Integer) setting[2], 1);
        }
    }

    /**
     * Sends each stored setting, or its default where none is stored, without storing it again.
     */
    private static void reapply(Object[][] settings) {
        // This walks the same table as reset, so a row added to a SETTINGS array is both reset and
        // reapplied with no other change.
        for (Object[] setting : settings) {
            // The preference key in column 1 is looked up, and column 2's default stands in when
            // nothing is stored. For example, the Interleaved 2 of 5 length row reads its key with
            // a default of 8, and sends 8 until another value has been stored.
            int value = PrefUtil.getStoredSettingsFromPreferencesInt((String) setting[1], (Integer) setting[2]);
            // The trailing 0 sends the value without writing it back, which keeps reapplying from
            // rewriting preferences that were just read.
            CDUtilities.applyBarcodeIntConfig((String) setting[0], value, 0);
        }
    }

    /**
     * Only a stored value of exactly 1 counts as on, so 0, 2 or any other number reads as off. The
     * default applies only when the key holds nothing.
     */
    private static boolean isOn(String key, int defaultValue) {
        return PrefUtil.getStoredSettingsFromPreferencesInt(key, defaultValue) == 1;
    }

    /**
     * The flag becomes 1 or 0 and goes out with the same trailing 1 that reset uses. Getters read
     * preference keys rather than ids, so they see a change only if that call stores it under the
     * key paired with the id.
     */
    private static void setOn(String id, boolean on) {
        CDUtilities.applyBarcodeIntConfig(id, on ? 1 : 0, 1);
    }

    /**
     * Has no decoder id; kept in the preference file only.
     */
    public static boolean getReducedAggressiveness() {
        // With a default of 0, this reads false until true has been stored.
        return isOn("CDSDK_SYM_ReducedAggressiveness", 0);
    }

    /**
     * Only the preference is written; no call reaches the decoder, unlike the setters that go
     * through setOn.
     */
    public static void setReducedAggressiveness(boolean on) {
        PrefUtil.storeSettingsToPreferences("CDSDK_SYM_ReducedAggressiveness", on ? 1 : 0);
    }

    /**
     * Has no decoder id; kept in the preference file only.
     */
    public static boolean getSendAIMSymbID() {
        // With a default of 0, this reads false until true has been stored.
        return isOn("CDSDK_SYM_SendAIMSymbID", 0);
    }

    /**
     * Only the preference is written; no call reaches the decoder.
     */
    public static void setSendAIMSymbID(boolean on) {
        PrefUtil.storeSettingsToPreferences("CDSDK_SYM_SendAIMSymbID", on ? 1 : 0);
    }

    public static class Code11 {
        /**
         * The enable row comes first and defaults to 1; the checksum and strip rows default to 0.
         */
        private static final Object[][] SETTINGS = {
                {"140", "CDSDK_SYM_Code11_Enable", 1},
                {"239", "CDSDK_SYM_Code11_Checksum", 0},
                {"249", "CDSDK_SYM_Code11_StripChecksum", 0},
        };

        /**
         * Sends the stored value of all three rows.
         */
        public static void reapplySettings() { reapply(SETTINGS); }
        /**
         * Stores and sends 1, 0 and 0 for the three rows in order.
         */
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Code32 {
        /**
         * This table has a single row, so resetting it sends only the enable flag with its default
         * of 1.
         */
        private static final Object[][] SETTINGS = {{"141", "CDSDK_SYM_Code32_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Plessey {
        private static final Object[][] SETTINGS = {{"142", "CDSDK_SYM_Plessey_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class MSIPlessey {
        /**
         * The minimum length row defaults to 0 like the other non-enable rows; which values the
         * decoder accepts is decided beyond this code.
         */
        private static final Object[][] SETTINGS = {
                {"143", "CDSDK_SYM_MSIPlessey_Enable", 1},
                {"241", "CDSDK_SYM_MSIPlessey_Checksum", 0},
                {"242", "CDSDK_SYM_MSIPlessey_StripChecksum", 0},
                {"511", "CDSDK_SYM_MSIPlessey_MinimumLength", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Telepen {
        private static final Object[][] SETTINGS = {{"144", "CDSDK_SYM_Telepen_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Trioptic {
        /**
         * Trioptic has an enable row and a start/stop strip row, defaulting to 1 and 0.
         */
        private static final Object[][] SETTINGS = {
                {"145", "CDSDK_SYM_Trioptic_Enable", 1},
                {"262", "CDSDK_SYM_Trioptic_StripStartStopChar", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Matrix2Of5 {
        /**
         * Matrix 2 of 5 pairs its enable flag with a checksum flag that defaults to 0.
         */
        private static final Object[][] SETTINGS = {
                {"147", "CDSDK_SYM_Matrix2Of5_Enable", 1},
                {"516", "CDSDK_SYM_Matrix2Of5_Checksum", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Straight2Of5 {
        private static final Object[][] SETTINGS = {
                {"148", "CDSDK_SYM_Straight2Of5_Enable", 1},
                {"514", "CDSDK_SYM_Straight2Of5_Checksum", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Code49 {
        private static final Object[][] SETTINGS = {{"149", "CDSDK_SYM_Code49_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class CodablockF {
        private static final Object[][] SETTINGS = {{"151", "CDSDK_SYM_CodaBlock_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class UspsPostnet {
        private static final Object[][] SETTINGS = {{"153", "CDSDK_SYM_USPSPostnet_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class UspsPlanet {
        private static final Object[][] SETTINGS = {{"154", "CDSDK_SYM_USPSPlanet_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class UspsIntelligentMail {
        private static final Object[][] SETTINGS = {{"155", "CDSDK_SYM_USPSIntelligentMail_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class AustraliaPost {
        private static final Object[][] SETTINGS = {{"157", "CDSDK_SYM_AustraliaPost_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class DutchPost {
        private static final Object[][] SETTINGS = {{"158", "CDSDK_SYM_DutchPost_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class JapanPost {
        private static final Object[][] SETTINGS = {{"159", "CDSDK_SYM_JapanPost_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class RoyalMail {
        private static final Object[][] SETTINGS = {{"160", "CDSDK_SYM_RoyalMail_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class UPUTag {
        private static final Object[][] SETTINGS = {{"156", "CDSDK_SYM_UPU_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class KoreaPost {
        private static final Object[][] SETTINGS = {{"161", "CDSDK_SYM_KoreaPost_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class HongKong2Of5 {
        /**
         * The checksum id sits in the 5xx range like the other 2 of 5 checksums, while the enable
         * id is 152.
         */
        private static final Object[][] SETTINGS = {
                {"152", "CDSDK_SYM_HongKong2Of5_Enable", 1},
                {"518", "CDSDK_SYM_HongKong2Of5_Checksum", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class NEC2Of5 {
        private static final Object[][] SETTINGS = {
                {"162", "CDSDK_SYM_NEC2Of5_Enable", 1},
                {"517", "CDSDK_SYM_NEC2Of5_Checksum", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class IATA2Of5 {
        /**
         * The minimum length row comes before the checksum row, so a reset sends id 510 before id
         * 515.
         */
        private static final Object[][] SETTINGS = {
                {"163", "CDSDK_SYM_Iata2Of5_Enable", 1},
                {"510", "CDSDK_SYM_Iata2Of5_MinimunLength", 0},
                {"515", "CDSDK_SYM_Iata2Of5_Checksum", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class CanadaPost {
        private static final Object[][] SETTINGS = {{"164", "CDSDK_SYM_CanadaPost_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class DataMatrix {
        /**
         * DataMatrix has five rows; a reset sends 1 for enable and 0 for rectangular, polarity,
         * mirror and extended rectangular decoding.
         */
        private static final Object[][] SETTINGS = {
                {"101", "CDSDK_SYM_DataMatrix_Enable", 1},
                {"205", "CDSDK_SYM_DataMatrix_RectDecoding", 0},
                {"209", "CDSDK_SYM_DataMatrix_Polarity", 0},
                {"217", "CDSDK_SYM_DataMatrix_Mirror", 0},
                {"225", "CDSDK_SYM_DataMatrix_RectExtendedDecoding", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class QRCode {
        /**
         * Micro QR is enabled by default along with QR, while Model 1 defaults to off, so a reset
         * leaves the two enable rows at 1 and the other three at 0.
         */
        private static final Object[][] SETTINGS = {
                {"102", "CDSDK_SYM_QR_ENABLE", 1},
                {"128", "CDSDK_SYM_MicroQR_Enable", 1},
                {"129", "CDSDK_SYM_QR_Model1", 0},
                {"210", "CDSDK_SYM_QR_Mirror", 0},
                {"218", "CDSDK_SYM_QR_Polarity", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }

        /**
         * This setter sends only id 129. A later resetToDefaults sends 0 for it again, and
         * reapplySettings sends whatever its key stores.
         */
        public static void setModel1(boolean on) {
            // It goes through setOn, so the value is sent with the trailing 1, the same as the
            // other single-flag setters.
            setOn("129", on);
        }
    }

    public static class Aztec {
        private static final Object[][] SETTINGS = {
                {"103", "CDSDK_SYM_Aztec_Enable", 1},
                {"211", "CDSDK_SYM_Aztec_Polarity", 0},
                {"219", "CDSDK_SYM_Aztec_MirrorDecoding", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class MaxiCode {
        private static final Object[][] SETTINGS = {{"104", "CDSDK_SYM_MaxiCode_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class PDF417 {
        /**
         * PDF417 and MicroPDF417 are separate rows, so resetToDefaults enables both.
         */
        private static final Object[][] SETTINGS = {
                {"105", "CDSDK_SYM_PDF417_Enable", 1},
                {"106", "CDSDK_SYM_MicroPDF417_Enable", 1},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class CompositeCode {
        /**
         * The three component flags default to 1. Their getters read these keys with the same
         * default of 1, so a getter reads true until a 0 has been stored.
         */
        private static final Object[][] SETTINGS = {
                {"107", "CDSDK_SYM_CompositeCode_ComponentAEnable", 1},
                {"108", "CDSDK_SYM_CompositeCode_ComponentBEnable", 1},
                {"109", "CDSDK_SYM_CompositeCode_ComponentCEnable", 1},
        };

        /**
         * Stores and sends 1 for all three components.
         */
        public static void resetToDefaults() { reset(SETTINGS); }

        /**
         * Reads the key in the 107 row; the setter below reaches it only through
         * applyBarcodeIntConfig.
         */
        public static boolean getCompositeCodeA() {
            return isOn("CDSDK_SYM_CompositeCode_ComponentAEnable", 1);
        }

        /**
         * Sends 107 with on as 1 and off as 0.
         */
        public static void setCompositeCodeA(boolean on) {
            setOn("107", on);
        }

        public static boolean getCompositeCodeB() {
            return isOn("CDSDK_SYM_CompositeCode_ComponentBEnable", 1);
        }

        public static void setCompositeCodeB(boolean on) {
            setOn("108", on);
        }

        public static boolean getCompositeCodeC() {
            return isOn("CDSDK_SYM_CompositeCode_ComponentCEnable", 1);
        }

        public static void setCompositeCodeC(boolean on) {
            setOn("109", on);
        }
    }

    public static class Code39 {
        /**
         * Code 39 has five rows: enable, checksum, full ASCII, strip start/stop and minimum
         * length, and only enable defaults to 1.
         */
        private static final Object[][] SETTINGS = {
                {"111", "CDSDK_SYM_Code39_Enable", 1},
                {"200", "CDSDK_SYM_Code39_Checksum", 0},
                {"203", "CDSDK_SYM_Code39_FullASCII", 0},
                {"261", "CDSDK_SYM_Code39_StripStartStopChar", 0},
                {"500", "CDSDK_SYM_Code39_MinimumLength", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Interleaved2Of5 {
        /**
         * The length row is the only row in this class whose default is neither 0 nor 1. A reset
         * stores and sends 8 for id 204, and reapply falls back to 8 when nothing is stored.
         */
        private static final Object[][] SETTINGS = {
                {"113", "CDSDK_SYM_Interleaved2Of5_Enable", 1},
                {"201", "CDSDK_SYM_Interleaved2Of5_Checksum", 0},
                {"204", "CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", 8},
                {"296", "CDSDK_SYM_Interleaved2Of5_RejectPartialDecode", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Codabar {
        /**
         * The minimum length key is spelled as it stands here, and reads and writes elsewhere must
         * use this same spelling to reach the same stored value.
         */
        private static final Object[][] SETTINGS = {
                {"114", "CDSDK_SYM_Codabar_Enable", 1},
                {"202", "CDSDK_SYM_Codabar_Checksum", 0},
                {"260", "CDSDK_SYM_Codabar_StripStartStopChar", 0},
                {"501", "CDSDK_SYM_Codabar_MinimunLength", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Code128 {
        /**
         * Code 128 has an enable row and a minimum length row, defaulting to 1 and 0.
         */
        private static final Object[][] SETTINGS = {
                {"110", "CDSDK_SYM_Code128_Enable", 1},
                {"502", "CDSDK_SYM_Code128_MinimumLength", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class Code93 {
        private static final Object[][] SETTINGS = {
                {"112", "CDSDK_SYM_Code93_Enable", 1},
                {"503", "CDSDK_SYM_Code93_MinimumLength", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class UPCA {
        /**
         * UPC-A's eight rows share the same layout as the UPC-E, EAN-13 and EAN-8 tables: enable,
         * conversion or strip rows, then the 2-digit, 5-digit, add-space and required supplement
         * rows, all at 0 but enable.
         */
        private static final Object[][] SETTINGS = {
                {"115", "CDSDK_SYM_UPCA_Enable", 1},
                {"250", "CDSDK_SYM_UPCA_ConvertToEAN13", 0},
                {"254", "CDSDK_SYM_UPCA_StripUPCASysNumberDigit", 0},
                {"256", "CDSDK_SYM_UPCA_StripCheckDigit", 0},
                {"278", "CDSDK_SYM_UPCA_Supplement2Digit", 0},
                {"282", "CDSDK_SYM_UPCA_Supplement5Digit", 0},
                {"286", "CDSDK_SYM_UPCA_SupplementAddSpace", 0},
                {"290", "CDSDK_SYM_UPCA_SupplementRequired", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class UPCE {
        /**
         * Expansion replaces the convert-to-EAN-13 row of UPC-A; the supplement ids run one above
         * the UPC-A ones, 279 to 291.
         */
        private static final Object[][] SETTINGS = {
                {"116", "CDSDK_SYM_UPCE_Enable", 1},
                {"207", "CDSDK_SYM_UPCE_Expansion", 0},
                {"255", "CDSDK_SYM_UPCE_StripUPCESysNumberDigit", 0},
                {"257", "CDSDK_SYM_UPCE_StripCheckDigit", 0},
                {"279", "CDSDK_SYM_UPCE_Supplement2Digit", 0},
                {"283", "CDSDK_SYM_UPCE_Supplement5Digit", 0},
                {"287", "CDSDK_SYM_UPCE_SupplementAddSpace", 0},
                {"291", "CDSDK_SYM_UPCE_SupplementRequired", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class EAN13 {
        /**
         * EAN-13 has no conversion row, so it has six rows against the eight of UPC-A and UPC-E.
         */
        private static final Object[][] SETTINGS = {
                {"117", "CDSDK_SYM_EAN13_Enable", 1},
                {"258", "CDSDK_SYM_EAN13_StripCheckDigit", 0},
                {"280", "CDSDK_SYM_EAN13_Supplement2Digit", 0},
                {"284", "CDSDK_SYM_EAN13_Supplement5Digit", 0},
                {"288", "CDSDK_SYM_EAN13_SupplementAddSpace", 0},
                {"292", "CDSDK_SYM_EAN13_SupplementRequired", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class EAN8 {
        /**
         * EAN-8 has seven rows, with its own convert-to-EAN-13 flag at id 251.
         */
        private static final Object[][] SETTINGS = {
                {"118", "CDSDK_SYM_EAN8_Enable", 1},
                {"251", "CDSDK_SYM_EAN8_ConvertToEAN13", 0},
                {"259", "CDSDK_SYM_EAN8_StripCheckDigit", 0},
                {"281", "CDSDK_SYM_EAN8_Supplement2Digit", 0},
                {"285", "CDSDK_SYM_EAN8_Supplement5Digit", 0},
                {"289", "CDSDK_SYM_EAN8_SupplementAddSpace", 0},
                {"293", "CDSDK_SYM_EAN8_SupplementRequired", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class HanXin {
        /**
         * Han Xin has one enable row with a default of 1.
         */
        private static final Object[][] SETTINGS = {{"127", "CDSDK_SYM_HanXin_Enable", 1}};

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class GridMatrix {
        /**
         * Grid Matrix shares the layout of Aztec and DotCode: enable, polarity and mirror
         * decoding, defaulting to 1, 0 and 0.
         */
        private static final Object[][] SETTINGS = {
                {"130", "CDSDK_SYM_GridMatrix_Enable", 1},
                {"214", "CDSDK_SYM_GridMatrix_Polarity", 0},
                {"222", "CDSDK_SYM_GridMatrix_MirrorDecoding", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    public static class DotCode {
        /**
         * DotCode's polarity and mirror ids, 215 and 223, follow the same spacing of 8 as Grid
         * Matrix's 214 and 222.
         */
        private static final Object[][] SETTINGS = {
                {"133", "CDSDK_SYM_DotCode_Enable", 1},
                {"215", "CDSDK_SYM_DotCode_Polarity", 0},
                {"223", "CDSDK_SYM_DotCode_MirrorDecoding", 0},
        };

        public static void reapplySettings() { reapply(SETTINGS); }
        public static void resetToDefaults() { reset(SETTINGS); }
    }

    /**
     * The GS1 DataBar decoding flags, on until set otherwise.
     */
    public static class GS1Databar {
        /**
         * Each getter here reads its own preference key with a default of 1, so the flag counts as
         * on until exactly 0, or any value other than 1, has been stored.
         */
        public static boolean getOmniTruncated() {
            return isOn("CDSDK_SYM_GS1Databar_OmniTruncatedDecoding", 1);
        }

        /**
         * Ids 119 to 123 belong to the five DataBar flags; with no SETTINGS table, this class
         * sends them only through these setters.
         */
        public static void setOmniTruncated(boolean on) {
            setOn("119", on);
        }

        public static boolean getStacked() {
            return isOn("CDSDK_SYM_GS1Databar_StackedDecoding", 1);
        }

        public static void setStacked(boolean on) {
            setOn("120", on);
        }

        public static boolean getLimited() {
            return isOn("CDSDK_SYM_GS1Databar_LimitedDecoding", 1);
        }

        public static void setLimited(boolean on) {
            setOn("121", on);
        }

        public static boolean getExpanded() {
            return isOn("CDSDK_SYM_GS1Databar_ExpandedDecoding", 1);
        }

        public static void setExpanded(boolean on) {
            setOn("122", on);
        }

        public static boolean getExpandedStacked() {
            return isOn("CDSDK_SYM_GS1Databar_ExpandedStackDecoding", 1);
        }

        /**
         * As with the other DataBar setters, the value goes out with the trailing 1 through setOn.
         */
        public static void setExpandedStacked(boolean on) {
            setOn("123", on);
        }
    }
}
