/*
 * Holds the process-wide licensing state for the SDK. A single lazily created instance activates a
 * key through the native library, then works out from native bit fields which symbologies and
 * performance features are licensed. Activation resets native state and passes the customer id and
 * then the key to the native reader. On a success or expired code it loads the licensed features
 * and, when a saved settings file exists, reapplies the stored DPM, formatting and parsing
 * settings to the shared performance features. Each numeric response code is mapped to a status
 * and message and reported to the stored result listener, so the customer id should be set before
 * activating.
 */
package com.quasavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quasavex.internal.Debug;
import com.quasavex.listeners.CDDeviceIdListener;
import com.quasavex.listeners.CDLicenseResultListener;
import com.quasavex.utils.PrefUtil;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The class represents licensing details to SDK.
 * A license key and customer id are required for activation. It also gives details about
 * the symbologies and performance features enabled by the license.
 */
public class CDLicense {

    private static final String TAG = CDLicense.class.getSimpleName();
    /**
     * Created on the first call to getInstance; shared holds this same object.
     */
    private static CDLicense instance = null;
    /**
     * Last key passed to activateKey, kept statically; buildRequestMap takes its first ten
     * characters, so a shorter key makes substring throw StringIndexOutOfBoundsException.
     */
    private static String licenseKey = "";

    /**
     * Shared reference of {@code CDLicense} object.
     */
    public static final CDLicense shared = CDLicense.getInstance();

    /**
     * Listener from the latest activateLicense or loadLicenseFile call; notifyStatus reads it when
     * its task runs, so a later call redirects a pending main-thread notification.
     */
    protected CDLicenseResultListener resultListener;
    /**
     * Result of the last activation or file load, rebuilt each time a status is reported.
     */
    protected CDLicenseResult licenseResult;


    private CDDeviceIdListener deviceIdListener;
    /**
     * Cached singletons filled by init through their getters; loadLicensedFeatures and activateKey
     * use these fields directly and rely on init having run in the constructor.
     */
    private CDPerformanceFeatures performanceFeatures;
    private NativeLib nativeLib;
    private LicenseManager licenseManager = null;
    /**
     * Created on the first postToMain and bound to the main looper.
     */
    private Handler mainHandler;

    /**
     * activateKey sets this true only for native code 0; an expired code (2) still loads features
     * but leaves this false.
     */
    boolean activated = false;
    /**
     * When true, a successful activation always resets the license manager instead of comparing
     * the stored key id.
     */
    boolean offlineMode = false;

    /**
     * loadLicensedFeatures clears this set and then assigns a new one, so a set returned earlier
     * by getLicensedSymbologies ends up empty rather than updated.
     */
    HashSet<CDSymbology.CDSymbologyType> licensedSymbologies = new HashSet<>();

    /**
     * Handled like licensedSymbologies: cleared, then replaced on each feature load.
     */
    HashSet<CDPerformanceFeatures.CDPerformanceType> licensedPerformanceFeatures = new HashSet<>();
    int responseCode= 0;

    /**
     * Sent to native code first in loadEdkCrd and placed in the request map; when empty, a fixed
     * string is sent to native code instead.
     */
    private String customerId;

    /**
     * Fetches the LicenseManager singleton once and caches it.
     */
    private LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            licenseManager = LicenseManager.instance;
        }
        return licenseManager;
    }

    /**
     * Fetches the shared CDPerformanceFeatures once and caches it.
     */
    private CDPerformanceFeatures getPerformanceFeatures() {
        if (performanceFeatures == null) {
            performanceFeatures = CDPerformanceFeatures.shared;
        }
        return performanceFeatures;
    }

    /**
     * Private, so instances come only through getInstance; init caches the collaborating
     * singletons before any method needs them.
     */
    private CDLicense() {
        init();
    }

    /**
     * Inverse of dpmToString; any unknown name falls back to disable, and a null string would make
     * the switch throw NullPointerException.
     */
    private CDPerformanceFeatures.CDDPM dpmFromString(String string) {
        switch (string) {
            case "disable":
                return CDPerformanceFeatures.CDDPM.disable;
            case "dotPeenDarkOnLight":
                return CDPerformanceFeatures.CDDPM.dotPeenDarkOnLight;
            case "dotPeenLightOnDark":
                return CDPerformanceFeatures.CDDPM.dotPeenLightOnDark;
            case "dotpeenAndEtch":
                return CDPerformanceFeatures.CDDPM.dotpeenAndEtch;
            case "laserChemEtch":
                return CDPerformanceFeatures.CDDPM.laserChemEtch;
            default:
                return CDPerformanceFeatures.CDDPM.disable;
        }
    }

    /**
     * Only the caching side effects of the getters matter here; their return values are discarded.
     */
    private void init() {
        this.getNativeLib();
        this.getPerformanceFeatures();
        this.getLicenseManager();
    }

    /**
     * Reads the formatting flag from the CDSDK_Settings preferences; when the flag is 1 the stored
     * format string is passed, otherwise an empty string.
     */
    private void applyDataFormatting() {
        if (getIntSetting("CDSDK_PERF_DataFormatting_Enable", 0) == 1) {
            performanceFeatures.setDataFormatting(true, getStringSetting("CDSDK_PERF_DataFormatting_String", ""));
        }
        else {
            performanceFeatures.setDataFormatting(true, "");
        }
    }

    /**
     * Maps the stored option number to a parsing mode through dataParsingFor, then passes that
     * mode with its stored configuration string. For example, a stored 5 selects gs1Parsing and
     * reads CDSDK_PERF_GS1Parsing_String, while an unmapped 3 falls back to disable with an empty
     * string.
     */
    private void applyDataParsing() {
        switch (dataParsingFor(getIntSetting("cdsdk_format_output_option_validation", 0))) {
            case disable:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.disable, "");
                break;
            case gs1Parsing:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.gs1Parsing,
                        getStringSetting("CDSDK_PERF_GS1Parsing_String", ""));
                break;
            case isoParsing:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.isoParsing,
                        getStringSetting("CDSDK_PERF_ISOParsing_String", ""));
                break;
            case dlParsing:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.dlParsing,
                        getStringSetting("CDSDK_PERF_DataParsing_DLParsing_String", ""));
                break;
            case udiParsing:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.udiParsing,
                        getStringSetting("CDSDK_PERF_UDIParsing_String", ""));
                break;
            case jsonParsing:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.jsonParsing,
                        getStringSetting("CDSDK_PERF_DataParsing_DLParsing_String", ""));
                break;
            case strMatchReplace:
                performanceFeatures.setDataParsing(CDPerformanceFeatures.CDDataParsing.strMatchReplace,
                        getStringSetting("CDSDK_PERF_StrMatchReplace_String", ""));
                break;
        }
    }

    /**
     * Caches NativeLib.instance; every native read in this class goes through the cached field.
     */
    private NativeLib getNativeLib() {
        if (nativeLib == null) {
            nativeLib = NativeLib.instance;
        }
        return nativeLib;
    }

    /**
     * Reads two symbology bit fields (ids 41 and 42) and one performance bit field (id 34) from
     * native code and rebuilds both licensed sets. loadEdkCrd calls this only after the key read
     * returns 0 or 2.
     */
    private void loadLicensedFeatures() {
        int symBits_1 = nativeLib.getValue(41, 0);
        int symBits_2 = nativeLib.getValue(42, 0);
        int perfFeatures = nativeLib.getValue(34, 0);
        licensedSymbologies.clear();
        licensedPerformanceFeatures.clear();
        boolean isOperationModeLoaded = PrefUtil.isPreferenceFileSaved();
        licensedSymbologies = this.symbologiesFor(symBits_1, symBits_2, isOperationModeLoaded);
        licensedPerformanceFeatures = this.performanceFeaturesFor(perfFeatures);
        // Without a saved settings file, the performance features keep whatever state they already
        // had.
        if (isOperationModeLoaded) {
            // Writes the current verification ordinal back to preferences before the stored DPM,
            // formatting and parsing settings are reapplied.
            putIntSetting("CDSDK_PERF_VERIFICATION_TYPE_INT", performanceFeatures.getVerification().ordinal());
            // The fallback is the name for disable, so a missing key yields disable.
            performanceFeatures.setDPM(this.dpmFromString(getStringSetting("CDSDK_PERF_DPM", this.dpmToString(CDPerformanceFeatures.CDDPM.disable))));
            this.applyDataFormatting();
            this.applyDataParsing();
        }
    }

    /**
     * Writes two fixed values to native settings; loadEdkCrd calls this before each key load.
     */
    private void resetNativeState() {
        this.nativeLib.setValue(99, 1782480773);
        this.nativeLib.setValue(8, 0);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the static shared
     * field calls it during class initialisation.
     */
    private static synchronized CDLicense getInstance()  {
        if (instance == null) {
            instance = new CDLicense();
        }
        return instance;
    }

    /**
     * Activates license, it is necessary to activate license
     * before any decoding processing
     *
     * @param licenseKey
     * @param listener
     */
    public void activateLicense(String licenseKey, CDLicenseResultListener listener) {
        resultListener = listener;
        // An empty or null key is reported as invalid at once without touching native code. The
        // listener runs synchronously on the calling thread, unlike in loadLicenseFile.
        if (TextUtils.isEmpty(licenseKey)) {
            CDLicenseResult.CDLicenseStatus status = CDLicenseResult.CDLicenseStatus.invalid;
            resultListener.onActivationResult(new CDLicenseResult(status, statusMessage(status)));
            licenseResult = new CDLicenseResult(status, statusMessage(status));
            return;
        }
        // activateKey also reports its result synchronously.
        activateKey(licenseKey);
    }

    /**
     * Builds the request fields: a fixed type, the first ten characters of the last activated key,
     * the customer id and the expiry in epoch milliseconds. getExpirationDate returns null when
     * native code reports no year, and getTime then throws, so this needs a loaded key that
     * carries an expiry.
     */
    protected HashMap<String, Object> buildRequestMap() {
        HashMap<String, Object> requestMap = new HashMap<>();

        requestMap.put("type", "EDK");
        requestMap.put("key_id", licenseKey.substring(0, 10));
        requestMap.put("cust_id", customerId);
        requestMap.put("exp", getExpirationDate().getTime());
        return requestMap;
    }

    protected boolean isActivated() {
        return activated;
    }

    /**
     * Stores the listener that receives the device id.
     *
     * @param listener Listener that receives the device id
     */
    public void generateDeviceID(CDDeviceIdListener listener) {
        deviceIdListener = listener;
    }

    /**
     * Returns the performance features enabled by the license.
     */
    public HashSet<CDPerformanceFeatures.CDPerformanceType> getLicensedPerformanceFeatures() {
        // Returns the live field, not a copy, so it reflects only the set in place at the time of
        // the call.
        return licensedPerformanceFeatures;
    }


    /**
     * Returns the symbologies enabled by the license.
     */
    public HashSet<CDSymbology.CDSymbologyType> getLicensedSymbologies() {
        return licensedSymbologies;
    }


    /**
     * Loads a license from a file and posts the result to the listener on the main thread.
     *
     * @param path     Local absolute path of the license file
     * @param listener Listener that returns success or an error {@link CDLicenseResultListener#onActivationResult} {@link CDLicenseResult}
     */
    public void loadLicenseFile(String path, CDLicenseResultListener listener) {
        this.resultListener = listener;
        // The native update writes its response code into this one-element array; -1 remains if
        // nothing is written, and statusFromCode maps -1 to invalid.
        int[] res = new int[]{-1};
        nativeLib.update(path, res);
        Log.d(TAG, "load license file result================" + res[0]);
        if (this.statusFromCode(res[0]) == CDLicenseResult.CDLicenseStatus.activated) {
            activated = false;
        } else {
            activated = false;
        }
        // The listener is called later on the main thread, with the current time substituted when
        // native code reports no expiry.
        notifyStatus(res[0]);
    }

    /**
     * Sets the customer ID used during license activation.
     * This must be called before using {@link #activateLicense(String, CDLicenseResultListener)}
     *
     * @param customerId CustomerID
     */
    public void setCustomerID(String customerId) {
        // Read by loadEdkCrd and buildRequestMap at call time, so a change affects only later
        // activations and requests.
        this.customerId = customerId;

    }

    private HashSet<CDPerformanceFeatures.CDPerformanceType> performanceFeaturesFor(int bitFields) {
        return new HashSet<>(performanceTypesFromBits(bitFields));
    }

    /**
     * Stores the key statically and loads it through native code. It then sets the activated flag
     * (code 0 only) and the reported status (codes 0 and 65 are activated, 2 is expired, anything
     * else is invalid). The listener is notified before licenseResult is assigned.
     */
    private void activateKey(String licenseKey) {

        CDLicense.licenseKey = licenseKey;
        int responseCode = this.loadEdkCrd(licenseKey);
        activated = (responseCode == 0);
        CDLicenseResult.CDLicenseStatus status = statusFromCode(responseCode);
        // getExpirationDate reads native code again on each call; the text is null when no expiry
        // year is set.
        String statusText = getExpirationDate() != null ? getExpirationDate().toString() : null;
        resultListener.onActivationResult(new CDLicenseResult(status, statusMessage(status), statusText, getExpirationDate()));
        licenseResult = new CDLicenseResult(status, statusMessage(status), statusText, getExpirationDate());
        Log.d(TAG, "CDLicenseResult.status=" + status);
        if (status == CDLicenseResult.CDLicenseStatus.activated) {
            // On an activated status the license manager is reset when offline or when the key id
            // changes, then its mode is set to 1.
            if (offlineMode) {
                licenseManager.reset();
            } else {
                String keyID = licenseKey.substring(0, 10);
                // Storing the key id means reactivating the same key leaves the manager's state
                // alone, while a different first ten characters clears it.
                if (!keyID.equals(PrefUtil.getStoredSettingsFromPreferencesString("cdsdk_dc_lks", ""))) {
                    PrefUtil.storeSettingsToPreferences("cdsdk_dc_lks", keyID);
                    licenseManager.reset();
                }
            }
            this.licenseManager.setMode(1);
        }
    }

    /**
     * The task runs on the main looper, so the status is computed and delivered after
     * loadLicenseFile has returned; with no listener the status is only logged.
     */
    private void notifyStatus(final int respCode) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                CDLicenseResult.CDLicenseStatus status = statusFromCode(respCode);
                // Falls back to the current time so the result always carries a date.
                Date expirationDate = new Date();
                if (getExpirationDate() != null) {
                    expirationDate = getExpirationDate();
                }
                licenseResult = new CDLicenseResult(status, statusMessage(status), expirationDate.toString(), expirationDate);
                if (resultListener != null) {
                    resultListener.onActivationResult(licenseResult);
                } else {
                    Debug.error(TAG, "License Status: " + licenseResult.status);
                    Debug.debug(TAG, "No result listener found");
                }
            }
        });
    }

    /**
     * Resets native state, then sends the customer id (read type 36) and the key (read type 37) as
     * direct buffers; only the second read's code is returned. Codes 0 and 2 load the licensed
     * features, so an expired key still fills the sets, while 65, though reported as activated,
     * does not reload them.
     */
    private int loadEdkCrd(String crdName) {
        Log.d(TAG, "In loadEDKCRD..........................");
        resetNativeState();
        String string = (TextUtils.isEmpty(customerId) ? "ReplaceExpirationLib" : customerId);
        this.readNative(36, CDUtilities.charsToDirectBuffer(string.toCharArray()));
        // A null key is replaced by a fixed string so toCharArray cannot throw.
        string = (crdName == null ? "NoString" : crdName);
        int respCode = this.readNative(37, CDUtilities.charsToDirectBuffer(string.toCharArray()));
        if (respCode == 0 || respCode == 2) {
            this.loadLicensedFeatures();
        }
        return respCode;
    }

    /**
     * Translates the stored option number; 0, 3 and any value outside the listed cases map to
     * disable.
     */
    private CDPerformanceFeatures.CDDataParsing dataParsingFor(int dataParsingFormat) {
        switch (dataParsingFormat) {
            case 7:
                return CDPerformanceFeatures.CDDataParsing.isoParsing;
            case 6:
                return CDPerformanceFeatures.CDDataParsing.udiParsing;
            case 5:
                return CDPerformanceFeatures.CDDataParsing.gs1Parsing;
            case 1:
                return CDPerformanceFeatures.CDDataParsing.dlParsing;
            case 2:
                return CDPerformanceFeatures.CDDataParsing.jsonParsing;
            case 4:
                return CDPerformanceFeatures.CDDataParsing.strMatchReplace;
            case 0:
                return CDPerformanceFeatures.CDDataParsing.disable;
            default:
                return CDPerformanceFeatures.CDDataParsing.disable;
        }
    }

    /* Save int setting to Shared Prefs */
    private static void putIntSetting(String key, int value) {
        // apply queues the write asynchronously, so a failed write is not reported to the caller.
        SharedPreferences pref = PrefUtil.getContext().getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Walks bit positions up to the highest set bit, since the binary string's length is that
     * position plus one. For example, 69 (1000101) has length 7 and yields lowContrast, dpm and
     * verifier. A value of 0 gives "0" and an empty set; a negative value gives 32 characters, but
     * bits 7 to 31 map to nothing.
     */
    private static HashSet<CDPerformanceFeatures.CDPerformanceType> performanceTypesFromBits(int bitFields) {
        HashSet<CDPerformanceFeatures.CDPerformanceType> set = new HashSet<>();
        for (int i = 0; i < Integer.toBinaryString(bitFields).length(); i++) {
            if (isBitSet(bitFields, i)) {
                switch (i) {
                    case 0:
                        set.add(CDPerformanceFeatures.CDPerformanceType.lowContrast);
                        break;
                    case 1:
                        set.add(CDPerformanceFeatures.CDPerformanceType.multicode);
                        break;
                    case 2:
                        set.add(CDPerformanceFeatures.CDPerformanceType.dpm);
                        break;
                    case 3:
                        set.add(CDPerformanceFeatures.CDPerformanceType.dlParsing);
                        break;
                    case 4:
                        set.add(CDPerformanceFeatures.CDPerformanceType.gs1Parsing);
                        break;
                    case 5:
                        set.add(CDPerformanceFeatures.CDPerformanceType.udiParsing);
                        break;
                    case 6:
                        set.add(CDPerformanceFeatures.CDPerformanceType.verifier);
                        break;
                }
            }
        }
        return set;
    }

    /**
     * Any status without its own case gets the generic unknown-error text.
     */
    private String statusMessage(CDLicenseResult.CDLicenseStatus status) {
        switch (status) {
            case activated:
                return "License Activated";
            case expired:
                return "License Expired";
            case invalid:
                return "Invalid license information, check license key or customer id.";
            case networkIssue:
                return "Network Issue";
            default:
                return "Unknown license error, contact Acme Systems.";
        }
    }

    protected Date getExpirationDate() {
        int expDate = this.getNativeValue(33, 0);
        // Encoded as (years since 1900) * 512 + (day of year - 1)
        int expYear = expDate / 512;
        // Example: 63540 gives year 124 (2024) and remainder 52, so day 53, which is 22 February.
        int expDayOfYear = (expDate % 512) + 1;
        // An encoded year of 0 means there is no expiry date, and null is returned.
        if (expYear == 0) return null;
        // Starts from the current time in the default time zone; the fields set below fix the time
        // at 23:59:59 local on the expiry day, leaving only the milliseconds from now.
        Calendar cal = Calendar.getInstance();
        int relYear = expYear + 1900;
        cal.set(Calendar.YEAR, relYear);
        cal.set(Calendar.DAY_OF_YEAR, expDayOfYear);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        Date result = new Date();
        result.setTime(cal.getTimeInMillis());
        return result;
    }



    /**
     * Unions the sets decoded from the two native masks, passing the saved-file flag unchanged to
     * both parsers.
     */
    private HashSet<CDSymbology.CDSymbologyType> symbologiesFor(int bitFields1, int bitFields2, boolean prefSaved) {
        HashSet<CDSymbology.CDSymbologyType> set = new HashSet<>();
        set.addAll(CDUtilities.parseSymbologyMaskHigh(bitFields1, prefSaved));
        set.addAll(CDUtilities.parseSymbologyMaskLow(bitFields2, prefSaved));
        return set;
    }

    /**
     * post always queues the task rather than running it inline, even when called on the main
     * thread.
     */
    private void postToMain(Runnable runnable) {
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        this.mainHandler.post(runnable);
    }


    /* This method reads from SP and returns integer value if found, else return default value */
    private static int getIntSetting(String key, int defaultValue) {
        // All settings helpers open the private CDSDK_Settings file through PrefUtil's context, so
        // PrefUtil needs a context before licensing runs.
        SharedPreferences pref = PrefUtil.getContext().getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }


    /* This method reads from SP and returns string value if found, else return default value */
    private static String getStringSetting(String key, String defaultValue) {
        SharedPreferences pref = PrefUtil.getContext().getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    /**
     * Every code is logged before it is mapped; only 0, 65 and 2 have their own statuses.
     */
    private CDLicenseResult.CDLicenseStatus statusFromCode(int responseCode) {
        Log.d(TAG, "responseCode=" + responseCode);
        switch (responseCode) {
            case 0:
            case 65:
                return CDLicenseResult.CDLicenseStatus.activated;
            case 2:
                return CDLicenseResult.CDLicenseStatus.expired;
            default:
                return CDLicenseResult.CDLicenseStatus.invalid;
        }
    }

    /**
     * Produces exactly the names dpmFromString accepts, so a DPM value round-trips through
     * preferences.
     */
    private String dpmToString(CDPerformanceFeatures.CDDPM dpm) {
        switch (dpm) {
            case disable:
                return "disable";
            case dotPeenDarkOnLight:
                return "dotPeenDarkOnLight";
            case dotPeenLightOnDark:
                return "dotPeenLightOnDark";
            case dotpeenAndEtch:
                return "dotpeenAndEtch";
            case laserChemEtch:
                return "laserChemEtch";
            default:
                return "disable";
        }
    }

    private int getNativeValue(int valueType, int valueID) {
        // Queries the native value table with a fixed first argument of 1; getExpirationDate uses
        // value type 33.
        return nativeLib.CRD_Get(1, valueType, valueID);
    }

    private int readNative(int readType, ByteBuffer buffer) {
        // Returns the native response code for the buffer read, which loadEdkCrd passes to
        // statusFromCode.
        return nativeLib.readBuffer(readType, buffer);
    }

    private static boolean isBitSet(int i, int b) {
        // Tests bit b of i; for example, isBitSet(5, 2) is true because 5 is 101 in binary.
        return (i & (1 << b)) != 0;
    }



}
