/*
 * Keeps the scanner's performance options (low contrast, DPM marking modes, data formatting, data
 * parsing and verification) in step between stored preferences and the native decoder. Each setter
 * first writes its preference through PrefUtil and then pushes the same choice to NativeLib,
 * either as an integer through CRD_Set or as a direct ByteBuffer holding a config string; each
 * getter reads only the preference and never queries the native side. One instance is built when
 * the class loads and exposed as shared, and its constructor caches NativeLib.instance before any
 * setter can use it.
 */
package com.quasavex;

import android.text.TextUtils;

import com.quasavex.utils.PrefUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CDPerformanceFeatures {

    // region Enumerations

    public enum CDVerifier
    {
        /**
         * The ordinal of each constant is the value setVerification stores and sends, and
         * getVerification indexes values() with it, so reordering these constants changes what
         * persisted settings mean.
         */
        disable, iso15415, aimdpm
    }

    public enum CDPerformanceType
    {
        /**
         * Used here only to choose a display label in getStringFromPerformanceType.
         */
        undefined, lowContrast, multicode, dpm, dlParsing, gs1Parsing, udiParsing, verifier
    }

    public enum CDDataParsing
    {
        /**
         * Persisted through the numeric codes in setDataParsing and parsingFromCode rather than
         * through ordinals, so these constants can be reordered without changing stored values.
         */
        disable, dlParsing, jsonParsing, strMatchReplace, gs1Parsing, udiParsing, isoParsing
    }

    public enum CDDPM
    {
        /**
         * Persisted by name through dpmToString and dpmFromString rather than by ordinal.
         */
        disable, dotPeenDarkOnLight, dotPeenLightOnDark, laserChemEtch, dotpeenAndEtch
    }

    // endregion

    // region Constants

    public static final CDPerformanceFeatures shared;
    static {
        // Runs when the class loads, so shared and instance refer to the same object from then on.
        shared = getInstance();
    }

    private static CDPerformanceFeatures instance;

    // endregion

    // region Private Fields

    private CDPerformanceFeatures() {
        initialize();
    }

    /**
     * Filled by initialize in the constructor; setters call nativeLib directly and depend on that
     * having happened.
     */
    private NativeLib nativeLib;
    /**
     * Each field holds the last direct buffer passed to native code for its option, so that buffer
     * stays reachable after the setter returns.
     */
    private ByteBuffer strMatchReplaceBuffer;
    private ByteBuffer dlParsingBuffer;
    private ByteBuffer gs1ParsingBuffer;
    private ByteBuffer isoParsingBuffer;
    private ByteBuffer udiParsingBuffer;
    private ByteBuffer jsonParsingBuffer;
    private ByteBuffer dataFormattingBuffer;
    /**
     * Mirrors the ordinal last passed to setVerification; it starts at 0, the ordinal of disable.
     */
    protected int verificationType = 0;

    // endregion

    // region Private Properties

    // Maps the stored option code to its parsing mode; code 3 is unused and falls back to disable
    private CDDataParsing parsingFromCode(int code){
        // Codes match those written in setDataParsing, for example gs1Parsing stores 5 and code 5
        // maps back to gs1Parsing; any unmatched code falls through to disable.
        switch (code){
            case 0:
                return CDDataParsing.disable;
            case 1:
                return CDDataParsing.dlParsing;
            case 2:
                return CDDataParsing.jsonParsing;
            case 4:
                return CDDataParsing.strMatchReplace;
            case 5:
                return CDDataParsing.gs1Parsing;
            case 6:
                return CDDataParsing.udiParsing;
            case 7:
                return CDDataParsing.isoParsing;
            default:
        }
        return CDDataParsing.disable;
    }

    // endregion

    // region Private Methods

    private void initialize(){
        getNativeLib();
    }

    /**
     * Fetches NativeLib.instance only on first call and reuses the cached reference afterwards.
     */
    private NativeLib getNativeLib(){
        if (nativeLib == null){
            nativeLib = NativeLib.instance;
        }

        return nativeLib;
    }

    /**
     * Synchronized so that two threads racing on first access cannot create two instances.
     */
    private static synchronized CDPerformanceFeatures getInstance()
    {
        if (instance == null)
        {
            instance = new CDPerformanceFeatures();
        }
        return instance;
    }

    // endregion

    // region Public Methods

    public String getConfigStringForDataFormatting() {
        // Returns the untrimmed string saved by the last successful setDataFormatting, or "" after
        // it was disabled.
        return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_DataFormatting_String", "");
    }

    public String getConfigStringForDataParsing(CDDataParsing option)
    {
        // dlParsing and jsonParsing read the same preference key, matching setDataParsing, which
        // writes both options' config under that key; disable yields "".
        switch (option){
            case dlParsing: return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_DataParsing_DLParsing_String", "");
            case strMatchReplace: return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_StrMatchReplace_String", "");
            case gs1Parsing: return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_GS1Parsing_String", "");
            case isoParsing: return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_ISOParsing_String", "");
            case udiParsing:return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_UDIParsing_String", "");
            case jsonParsing:return PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_DataParsing_DLParsing_String", "");
            default:
        }

        return "";
    }

    public CDDPM getDPM() {
        // Stored as a name, defaulting to "disable"; any name dpmFromString does not know also
        // maps to disable.
        String storedDPM = PrefUtil.getStoredSettingsFromPreferencesString("CDSDK_PERF_DPM", dpmToString(CDDPM.disable));
        return dpmFromString(storedDPM);
    }

    public boolean getDataFormatting()
    {
        // Only a stored 1 counts as enabled; any other value reads as false.
        int enabled = PrefUtil.getStoredSettingsFromPreferencesInt("CDSDK_PERF_DataFormatting_Enable", 0);
        return enabled == 1;
    }

    public CDDataParsing getDataParsing()
    {
        // Reads the numeric code that setDataParsing writes and maps it back through
        // parsingFromCode.
        int parsingOrdinal = PrefUtil.getStoredSettingsFromPreferencesInt("cdsdk_format_output_option_validation", 0);
        return parsingFromCode(parsingOrdinal);
    }

    public boolean getLowContrast()
    {
        int enabled = PrefUtil.getStoredSettingsFromPreferencesInt("cdsdk_perf_low_contrast", 0);
        return enabled == 1;
    }

    public String getStringFromPerformanceType(CDPerformanceType perfType)
    {
        // Both undefined and verifier have no case, so they share the "Undefined" label.
        switch (perfType) {
            case lowContrast:
                return "Low Contrast";
            case multicode:
                return "Multicode";
            case dpm:
                return "DPM";
            case dlParsing:
                return "Parse DL";
            case gs1Parsing:
                return "Parse GS1";
            case udiParsing:
                return "Parse UDI";
            default:
                return "Undefined";
        }
    }

    public CDVerifier getVerification() {
        // Relies on the stored int being an ordinal written by setVerification, defaulting to 0
        // for disable.
        int verifier = PrefUtil.getStoredSettingsFromPreferencesInt("CDSDK_PERF_VERIFICATION_TYPE_INT", CDVerifier.disable.ordinal());
        return CDVerifier.values()[verifier];
    }

    public void setDPM(CDDPM value) {

        // Clearing all four DPM ids before setting one leaves at most one enabled; for example
        // laserChemEtch leaves 359, 360 and 362 at 0 and sets 361 to 1.
        PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DPM", dpmToString(value));
        clearDpmSettings();

        switch (value)
        {
            case disable:
                clearDpmSettings();
                break;
            case dotPeenDarkOnLight:
                nativeLib.CRD_Set(1, 359, 1);
                break;
            case dotPeenLightOnDark:
                nativeLib.CRD_Set(1, 360, 1);
                break;
            case laserChemEtch:
                nativeLib.CRD_Set(1, 361, 1);
                break;
            case dotpeenAndEtch:
                nativeLib.CRD_Set(1, 362, 1);
                break;
            default:
                clearDpmSettings();
                break;
        }
    }

    public void setDataFormatting(boolean enabled, String configString) {
        final int CONFIG_DATA_FORMATTING_ENABLE = 810;
        final int CONFIG_DATA_FORMATTING_CONFIG = 804;

        // The trimmed string must be at least two characters long, so " a " trims to "a" and takes
        // the disable branch even when enabled is true.
        if (enabled && configString != null && !configString.trim().equals("") && !(configString.trim().length() <= 1)) {
            PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataFormatting_Enable", 1);
            PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataFormatting_String", configString);
            nativeLib.CRD_Set(1, CONFIG_DATA_FORMATTING_ENABLE, 1);
            // The config characters are converted to a direct buffer whose capacity sizes the copy
            // made below.
            ByteBuffer nativeFormat = CDUtilities.charsToDirectBuffer(configString.toCharArray());
            dataFormattingBuffer = ByteBuffer.allocateDirect(nativeFormat.capacity());
            dataFormattingBuffer.put(nativeFormat);
            ((Buffer) dataFormattingBuffer).flip();
            // After the flip, position 0 and limit equal to the copied length frame the whole
            // config for the native call; clear afterwards only resets position and limit and
            // leaves the bytes in place.
            nativeLib.CRD_Set(1, CONFIG_DATA_FORMATTING_CONFIG, dataFormattingBuffer);
            ((Buffer) dataFormattingBuffer).clear();

        } else {
            // Disabling also wipes the saved string, so getConfigStringForDataFormatting returns
            // "" afterwards.
            PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataFormatting_Enable", 0);
            PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataFormatting_String", "");
            nativeLib.CRD_Set(1, CONFIG_DATA_FORMATTING_ENABLE, 0);
        }

    }

    public void setDataParsing(CDDataParsing option, String config)
    {
        // A null or empty config becomes "", so every branch gets a buffer built from a non-null
        // string.
        if (TextUtils.isEmpty(config)) config = "";

        final int CONFIG_DATA_FORMAT_ENABLE_BUFFER = 811;

        final int CONFIG_DATA_FORMAT_AIM_SYMBOL_BUFFER = 803;
        final int CONFIG_DATA_FORMAT_STR_MATCH_AND_REPLACE_BUFFER = 805;
        final int CONFIG_DATA_FORMAT_GS1_BUFFER = 806;
        final int CONFIG_DATA_FORMAT_UDI_BUFFER = 807;
        final int CONFIG_DATA_FORMAT_ISO_BUFFER = 808;

        // Built before the switch, so it is also created for disable, which never uses it.
        ByteBuffer nativeOption = CDUtilities.charsToDirectBuffer(config.toCharArray());

        switch (option)
        {
            case dlParsing:
                // The stored code and the value sent to CONFIG_DATA_FORMAT_ENABLE_BUFFER are
                // always equal in each branch, here 1, so a later getDataParsing restores the same
                // option.
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 1);
                PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataParsing_DLParsing_String", config);
                dlParsingBuffer = ByteBuffer.allocateDirect(nativeOption.capacity());
                dlParsingBuffer.put(nativeOption);
                ((Buffer) dlParsingBuffer).flip();
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 1);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_AIM_SYMBOL_BUFFER, dlParsingBuffer);
                ((Buffer) dlParsingBuffer).clear();
                break;
            // Shares the DL preference key and the AIM symbol buffer id with dlParsing and differs
            // only in enable value 2, so setting either option replaces the other's saved config.
            case jsonParsing:
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 2);
                PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataParsing_DLParsing_String", config);
                jsonParsingBuffer = ByteBuffer.allocateDirect(nativeOption.capacity());
                jsonParsingBuffer.put(nativeOption);
                ((Buffer) jsonParsingBuffer).flip();
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 2);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_AIM_SYMBOL_BUFFER, jsonParsingBuffer);
                ((Buffer) jsonParsingBuffer).clear();
                break;
            case strMatchReplace:
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 4);
                PrefUtil.storeSettingsToPreferences("CDSDK_PERF_StrMatchReplace_String", config);
                strMatchReplaceBuffer = ByteBuffer.allocateDirect(nativeOption.capacity());
                strMatchReplaceBuffer.put(nativeOption);
                ((Buffer) strMatchReplaceBuffer).flip();
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 4);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_STR_MATCH_AND_REPLACE_BUFFER, strMatchReplaceBuffer);
                ((Buffer) strMatchReplaceBuffer).clear();
                break;
            case gs1Parsing:
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 5);
                PrefUtil.storeSettingsToPreferences("CDSDK_PERF_GS1Parsing_String", config);
                gs1ParsingBuffer = ByteBuffer.allocateDirect(nativeOption.capacity());
                gs1ParsingBuffer.put(nativeOption);
                ((Buffer) gs1ParsingBuffer).flip();
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 5);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_GS1_BUFFER, gs1ParsingBuffer);
                ((Buffer) gs1ParsingBuffer).clear();
                break;
            case udiParsing:
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 6);
                PrefUtil.storeSettingsToPreferences("CDSDK_PERF_UDIParsing_String", config);
                udiParsingBuffer = ByteBuffer.allocateDirect(nativeOption.capacity());
                udiParsingBuffer.put(nativeOption);
                ((Buffer) udiParsingBuffer).flip();
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 6);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_UDI_BUFFER, udiParsingBuffer);
                ((Buffer) udiParsingBuffer).clear();
                break;
            case isoParsing:
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 7);
                PrefUtil.storeSettingsToPreferences("CDSDK_PERF_ISOParsing_String", config);
                isoParsingBuffer = ByteBuffer.allocateDirect(nativeOption.capacity());
                isoParsingBuffer.put(nativeOption);
                ((Buffer) isoParsingBuffer).flip();
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 7);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ISO_BUFFER, isoParsingBuffer);
                ((Buffer) isoParsingBuffer).clear();
                break;
            default:
            // Disabling resets only the code and the native enable value; strings saved for each
            // option stay in preferences.
            case disable:
                PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", 0);
                nativeLib.CRD_Set(1, CONFIG_DATA_FORMAT_ENABLE_BUFFER, 0);
                break;
        }
    }

    public void setLowContrast(boolean enabled) {
        // true is stored and sent as 1 and false as 0, which is the 1 that getLowContrast checks
        // for.
        PrefUtil.storeSettingsToPreferences("cdsdk_perf_low_contrast", (enabled) ? 1 : 0);
        nativeLib.CRD_Set(1, 355, enabled ? 1 : 0);
    }

    public void setVerification(CDVerifier verifier)
    {
        // The ordinal is the value sent, so aimdpm sends 2 under context type 35 and stores 2 for
        // getVerification.
        verificationType = verifier.ordinal();
        int CDPresentationVerifyTypeValue = 35;
        setDecodeContextValue(CDPresentationVerifyTypeValue, verificationType);
        PrefUtil.storeSettingsToPreferences("CDSDK_PERF_VERIFICATION_TYPE_INT", verificationType);
    }

    private void clearDpmSettings() {
        // These are the four ids that setDPM enables one at a time.
        nativeLib.CRD_Set(1, 359, 0);
        nativeLib.CRD_Set(1, 360, 0);
        nativeLib.CRD_Set(1, 361, 0);
        nativeLib.CRD_Set(1, 362, 0);
    }

    /**
     * Produces exactly the names dpmFromString accepts, so a stored DPM mode round-trips.
     */
    private String dpmToString(CDDPM dpm)
    {
        switch (dpm)
        {
            case dotPeenDarkOnLight:
                return "dotPeenDarkOnLight";
            case dotPeenLightOnDark:
                return "dotPeenLightOnDark";
            case laserChemEtch:
                return "laserChemEtch";
            case dotpeenAndEtch:
                return "dotpeenAndEtch";
            case disable:
            default:
            return "disable";
        }
    }

    private CDDPM dpmFromString(String value)
    {
        // Matching is case-sensitive, so "Disable" or any other variant falls to the disable
        // default after the switch.
        switch (value)
        {
            case "disable":
                return CDDPM.disable;
            case "dotPeenDarkOnLight":
                return CDDPM.dotPeenDarkOnLight;
            case "dotPeenLightOnDark":
                return CDDPM.dotPeenLightOnDark;
            case "laserChemEtch":
                return CDDPM.laserChemEtch;
            case "dotpeenAndEtch":
                return CDDPM.dotpeenAndEtch;
        }

        return CDDPM.disable;
    }

    private int setDecodeContextValue(int contextType, int option)
    {
        // Goes through getNativeLib rather than the field, so it still works if the cached
        // reference was not yet set.
        return getNativeLib().setDecodeContextValue(contextType, option);
    }

    // endregion
}
