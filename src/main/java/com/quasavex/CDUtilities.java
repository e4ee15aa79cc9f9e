/*
 * Static helpers for the barcode decoder. They convert bytes to text and rotate rectangles and
 * sizes. They translate between symbology bit masks or single flags and CDSymbologyType values.
 * They also parse '#'-separated configuration text into native settings, save annotated debug
 * bitmaps and pick camera preview sizes. For a well-formed line, configuration text flows from
 * applyConfigString through splitHashFields and applyConfigLine, which use findUnquotedIndices so
 * quoted values may hold '#' or spaces, and ends in applyBarcodeIntConfig or
 * applyBarcodeStringConfig; these call NativeLib and, when the line's third field is 1, PrefUtil.
 * The two mask parsers write into the static settings groups of CDSymbology as a side effect of
 * building their result sets. saveBitmap and getDisplayRotation need PrefUtil to hold a Context
 * already, and saveBitmap also reads the region of interest from CDDecoder.shared.
 */
package com.quasavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import com.quasavex.internal.Debug;
import com.quasavex.utils.PrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Every member is static and the class is package-private, so its public methods are reachable
 * only from code in com.quasavex.
 */
class CDUtilities {

    private static final String TAG = "CDDecoder";

    public static int state = 0;

    private static final File storageDir = Environment.getExternalStorageDirectory();
    private static final File licenseFile = new File(storageDir + "/LicenseFile.v2c");

    /**
     * Decodes the bytes with the ASCII charset, which every Java platform must support, so the
     * catch branch is reached only if that charset name were not recognised. Bytes 0x80 and above
     * have no ASCII mapping, and the String constructor turns each of them into the replacement
     * character U+FFFD. A null array throws from the String constructor.
     */
    public static String bytesToAscii(byte[] bytes)
    {
        String asciiString;

        try {
            asciiString = new String(bytes, "ASCII");
        } catch (UnsupportedEncodingException e) {
            // The fallback decodes with the platform default charset, which on Android is UTF-8,
            // so bytes above 0x7F could decode differently on this path.
            asciiString = new String(bytes);
        }
        return asciiString;
    }

    /**
     * Turns bytes into text in one of two ways. When encoding equals the HEX member's name,
     * ignoring case, it builds a lowercase hex string with two digits per byte; otherwise it
     * treats encoding as a charset name. encoding must not be null, because equalsIgnoreCase is
     * called on it. An empty array yields an empty string on both paths.
     */
    public static String bytesToString(byte[] bytes, String encoding) {
        String s;
        if (encoding.equalsIgnoreCase(CDDecoder.CDEncodingCharacter.HEX.name())) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Formatter prints a negative byte under %x as its unsigned 8-bit value, so
                // (byte)0xFF gives ff rather than a sign, and %02 pads small values. Example:
                // {0x0A, (byte)0xFF} becomes 0aff.
                sb.append(String.format("%02x", b));
            }
            s = sb.toString();
        } else {
            try {
                // A charset name the platform does not know raises UnsupportedEncodingException.
                // Decoding then drops to the default charset below, so a misspelled name changes
                // the output instead of failing.
                s = new String(bytes, encoding);
            }
            catch (UnsupportedEncodingException e) {
                s = new String(bytes);
            }
        }
        return s;
    }

    /**
     * Returns a new Rect and leaves the input untouched. For an image rotation of exactly 90 or
     * 270 the rectangle is transposed, swapping its x and y ranges. For any other value, including
     * 180 and negative angles, it returns an unchanged copy. A null rect returns null without
     * consulting cameraControl; for any non-null rect, cameraControl must be non-null.
     */
    public static Rect rotateRect(Rect rect, CameraControl cameraControl) {
        Rect returnRect = null;
        if (rect != null) {
            int rotation = cameraControl.getImageRotation();
            if (rotation == 90 || rotation == 270){
                // Rect's constructor order is left, top, right, bottom, so the new left takes the
                // old top and the new right takes the old bottom. Example: Rect(10, 20, 110, 70),
                // 100 wide and 50 high, becomes Rect(20, 10, 70, 110), 50 wide and 100 high.
                returnRect = new Rect(rect.top,rect.left,rect.bottom,rect.right);
            } else {
                returnRect = new Rect(rect);
            }
        }
        return returnRect;
    }

    /**
     * Applies the rotateRect rule to a Size: width and height swap only for rotation 90 or 270. A
     * fresh Size is returned for every non-null input, and null input gives null. Example:
     * 1920x1080 at 90 degrees becomes 1080x1920; at 180 it stays 1920x1080.
     */
    public static Size rotateSize(Size size, CameraControl cameraControl) {
        Size returnSize = null;
        if (size != null) {
            int rotation = cameraControl.getImageRotation();
            if(rotation == 90 || rotation == 270) {
                returnSize = new Size(size.getHeight(), size.getWidth());
            } else {
                returnSize = new Size(size.getWidth(), size.getHeight());
            }
        }
        return returnSize;
    }

    /**
     * Decodes a low-family bit mask into the set of enabled types, walking bits from 0 upward. For
     * each set bit that has a case, it adds the type and, as a side effect, either writes that
     * symbology's current settings back (debugMode true) or restores its defaults (false). Bit i
     * corresponds to the flag value 2^i that symbologyTypeLow maps; for example, bit 7 and the
     * value 128 both mean matrix2of5. Example: mask 5, binary 101, yields code11 and plessey and
     * touches only those two settings groups.
     */
    static HashSet<CDSymbology.CDSymbologyType> parseSymbologyMaskLow (int mask, boolean debugMode) {
        HashSet<CDSymbology.CDSymbologyType> types = new HashSet<>();

        //Mask through the bits to see which symbologies are set in the mask parameter
        String binary = Integer.toBinaryString(mask);
        // The loop bound is the length of the binary form, which is one past the highest set bit,
        // so no higher bit is tested. Mask 0 gives the string 0: one pass, nothing added. A
        // negative mask gives 32 characters, so bit 31 is reached.
        for (int i = 0; i < binary.length(); i++) {
            if (isBitSet(mask, i)) {
                switch (i) {
                    case 0:
                        types.add(CDSymbology.CDSymbologyType.code11);
                        // In debug mode the group keeps whatever settings it currently holds by
                        // reapplying them. Otherwise the group returns to its defaults, discarding
                        // earlier changes. Every case below repeats this pattern.
                        if(debugMode)
                            CDSymbology.Code11.reapplySettings();
                        else
                            CDSymbology.Code11.resetToDefaults();
                        break;
                    case 1:
                        types.add(CDSymbology.CDSymbologyType.code32);
                        if(debugMode)
                            CDSymbology.Code32.reapplySettings();
                        else
                            CDSymbology.Code32.resetToDefaults();
                        break;
                    case 2:
                        types.add(CDSymbology.CDSymbologyType.plessey);
                        if(debugMode)
                            CDSymbology.Plessey.reapplySettings();
                        else
                            CDSymbology.Plessey.resetToDefaults();
                        break;
                    case 3:
                        types.add(CDSymbology.CDSymbologyType.msiPlessey);
                        if(debugMode)
                            CDSymbology.MSIPlessey.reapplySettings();
                        else
                            CDSymbology.MSIPlessey.resetToDefaults();
                        break;
                    case 4:
                        types.add(CDSymbology.CDSymbologyType.telepen);
                        if(debugMode)
                            CDSymbology.Telepen.reapplySettings();
                        else
                            CDSymbology.Telepen.resetToDefaults();
                        break;
                    case 5:
                        types.add(CDSymbology.CDSymbologyType.trioptic);
                        if(debugMode)
                            CDSymbology.Trioptic.reapplySettings();
                        else
                            CDSymbology.Trioptic.resetToDefaults();
                        break;
                    // Bit 6 (value 64) has no case and falls through to default, so it never adds
                    // a type or touches any settings in this method.
                    case 7:
                        types.add(CDSymbology.CDSymbologyType.matrix2of5);
                        if(debugMode)
                            CDSymbology.Matrix2Of5.reapplySettings();
                        else
                            CDSymbology.Matrix2Of5.resetToDefaults();
                        break;
                    case 8:
                        types.add(CDSymbology.CDSymbologyType.straight2of5);
                        if(debugMode)
                            CDSymbology.Straight2Of5.reapplySettings();
                        else
                            CDSymbology.Straight2Of5.resetToDefaults();
                        break;
                    case 9:
                        types.add(CDSymbology.CDSymbologyType.code49);
                        if(debugMode)
                            CDSymbology.Code49.reapplySettings();
                        else
                            CDSymbology.Code49.resetToDefaults();
                        break;
                    // Bit 10 (value 1024) also has no case and is ignored. symbologyTypeLow has no
                    // entry for 1024 either, so that value maps to undefined there.
                    case 11:
                        types.add(CDSymbology.CDSymbologyType.codablockF);
                        if(debugMode)
                            CDSymbology.CodablockF.reapplySettings();
                        else
                            CDSymbology.CodablockF.resetToDefaults();
                        break;
                    case 12:
                        types.add(CDSymbology.CDSymbologyType.uspsPostnet);
                        if(debugMode)
                            CDSymbology.UspsPostnet.reapplySettings();
                        else
                            CDSymbology.UspsPostnet.resetToDefaults();
                        break;
                    case 13:
                        types.add(CDSymbology.CDSymbologyType.uspsPlanet);
                        if(debugMode)
                            CDSymbology.UspsPlanet.reapplySettings();
                        else
                            CDSymbology.UspsPlanet.resetToDefaults();
                        break;
                    case 14:
                        types.add(CDSymbology.CDSymbologyType.uspsIntelligentMail);
                        if(debugMode)
                            CDSymbology.UspsIntelligentMail.reapplySettings();
                        else
                            CDSymbology.UspsIntelligentMail.resetToDefaults();
                        break;
                    case 15:
                        types.add(CDSymbology.CDSymbologyType.australiaPost);
                        if(debugMode)
                            CDSymbology.AustraliaPost.reapplySettings();
                        else
                            CDSymbology.AustraliaPost.resetToDefaults();
                        break;
                    case 16:
                        types.add(CDSymbology.CDSymbologyType.dutchPost);
                        if(debugMode)
                            CDSymbology.DutchPost.reapplySettings();
                        else
                            CDSymbology.DutchPost.resetToDefaults();
                        break;
                    case 17:
                        types.add(CDSymbology.CDSymbologyType.japanPost);
                        if(debugMode)
                            CDSymbology.JapanPost.reapplySettings();
                        else
                            CDSymbology.JapanPost.resetToDefaults();
                        break;
                    case 18:
                        types.add(CDSymbology.CDSymbologyType.royalMail);
                        if(debugMode)
                            CDSymbology.RoyalMail.reapplySettings();
                        else
                            CDSymbology.RoyalMail.resetToDefaults();
                        break;
                    case 19:
                        types.add(CDSymbology.CDSymbologyType.upuTag);
                        if(debugMode)
                            CDSymbology.UPUTag.reapplySettings();
                        else
                            CDSymbology.UPUTag.resetToDefaults();
                        break;
                    case 20:
                        types.add(CDSymbology.CDSymbologyType.koreaPost);
                        if(debugMode)
                            CDSymbology.KoreaPost.reapplySettings();
                        else
                            CDSymbology.KoreaPost.resetToDefaults();
                        break;
                    case 21:
                        types.add(CDSymbology.CDSymbologyType.hongkong2of5);
                        if(debugMode)
                            CDSymbology.HongKong2Of5.reapplySettings();
                        else
                            CDSymbology.HongKong2Of5.resetToDefaults();
                        break;
                    case 22:
                        types.add(CDSymbology.CDSymbologyType.nec2of5);
                        if(debugMode)
                            CDSymbology.NEC2Of5.reapplySettings();
                        else
                            CDSymbology.NEC2Of5.resetToDefaults();
                        break;
                    case 23:
                        types.add(CDSymbology.CDSymbologyType.iata2of5);
                        if(debugMode)
                            CDSymbology.IATA2Of5.reapplySettings();
                        else
                            CDSymbology.IATA2Of5.resetToDefaults();
                        break;
                    case 24:
                        types.add(CDSymbology.CDSymbologyType.canadaPost);
                        if(debugMode)
                            CDSymbology.CanadaPost.reapplySettings();
                        else
                            CDSymbology.CanadaPost.resetToDefaults();
                        break;
                    // Bits 25 to 31 and the two gaps above reach default and are dropped. Bit 25
                    // is the value 33554432, which symbologyTypeLow maps to bc412.
                    default:
                        break;
                }
            }
        }
        // HashSet gives no iteration order, so callers cannot rely on the order in which types
        // were added. Duplicates cannot arise, because each case adds a different type.
        return types;
    }

    /**
     * Saves as PNG through saveBitmap, which also stamps the region of interest onto image.
     */
    public static void saveBitmapPng(String name, Bitmap image) {
        saveBitmap(name, image, Bitmap.CompressFormat.PNG);
    }

    /**
     * Writes image into the app-specific external files directory under CortexDecoder. Before
     * writing, it draws the current region of interest as white text onto the bitmap itself, so
     * the caller's Bitmap is changed for good. The Canvas constructor requires a mutable bitmap
     * and throws IllegalStateException for an immutable one, which is not caught here. Only
     * IOException is caught, and it is logged; the caller receives no success or failure signal.
     */
    private static void saveBitmap(String name, Bitmap image, Bitmap.CompressFormat fmt) {
        // write the bitmap to a file
        Debug.debug(TAG, "saveBitmap(" + name + ")");
        // Only JPEG gets the jpg extension. PNG and any other format, such as WEBP, are named
        // .png, while compress below still encodes in fmt.
        String extension = (fmt == Bitmap.CompressFormat.JPEG ? "jpg" : "png");
        File externalFilesDirectory = PrefUtil.getContext().getExternalFilesDir(null);
        File directory = new File(externalFilesDirectory, "CortexDecoder");
        if (!directory.exists()) {
            // mkdirs also creates any missing parent folders. Its boolean result is not checked,
            // so a failure shows up later as an IOException from createNewFile or from opening the
            // stream.
            directory.mkdirs();
        }
        // Example: name frame1 with PNG gives CortexDecoder/frame1.png inside the folder returned
        // by getExternalFilesDir(null). That folder belongs to the app and is removed when the app
        // is uninstalled.
        File file = new File(directory, String.format("%s.%s", name, extension));
        Log.i(TAG, "Saving image \"" + file + "\"");
        try {
            // An existing file with the same name is not an error: createNewFile then returns
            // false, and the FileOutputStream below truncates and overwrites the file.
            file.createNewFile();
            // The Canvas draws directly into image's own pixels, so the label becomes part of the
            // bitmap the caller passed in.
            Canvas canvas = new Canvas(image);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(24);
            paint.setTextAlign(Paint.Align.RIGHT);
            // With right alignment, the x coordinate is where the text ends, so the label's right
            // edge sits 50 pixels in from the right border, with its baseline 50 pixels from the
            // top. On a 1280-pixel-wide image, x is 1230. Text size 24 is in raw pixels and is not
            // scaled for screen density.
            int x = canvas.getWidth() - 50;
            int y = 50;
            // CDDecoder.shared must be set and must return a non-null region of interest;
            // otherwise this line throws NullPointerException, which the IOException handler does
            // not catch. Example label: Left:10 Top:20 Width:100 Height:50.
            Rect roi = CDDecoder.shared.getRegionOfInterest();
            String text = "Left:" + roi.left + " Top:" + roi.top + " Width:" + roi.width() + " Height:" + roi.height();
            canvas.drawText(text, x, y, paint);
            FileOutputStream out = new FileOutputStream(file);
            // Quality 80 affects only lossy formats such as JPEG; PNG is lossless and ignores it.
            // Compression happens after drawing, so the saved file contains the label.
            image.compress(fmt, 80, out);
            out.close();
            Debug.debug(TAG,"saveBitmap(" + name + ") done");
        }
        catch (IOException e) {
            // Failures from createNewFile, from opening the stream or from writing all end here;
            // they are logged and not rethrown.
            Log.e(TAG, "Could not write jpeg: ", e);
        }
    }

    /**
     * Maps one low-family flag value to its type. Only exact single-bit values from 1 to 33554432
     * match, except 1024. Any sum of flags, 0, 1024 or a higher bit returns undefined. Example: 8
     * gives msiPlessey, but 9 (8 + 1) gives undefined rather than either type.
     */
    public static CDSymbology.CDSymbologyType symbologyTypeLow (int symbologyType) {
        CDSymbology.CDSymbologyType result;
        switch (symbologyType) {
            case 1:
                result = CDSymbology.CDSymbologyType.code11;
                break;
            case 2:
                result = CDSymbology.CDSymbologyType.code32;
                break;
            case 4:
                result = CDSymbology.CDSymbologyType.plessey;
                break;
            case 8:
                result = CDSymbology.CDSymbologyType.msiPlessey;
                break;
            case 16:
                result = CDSymbology.CDSymbologyType.telepen;
                break;
            case 32:
                result = CDSymbology.CDSymbologyType.trioptic;
                break;
            case 64:
                result = CDSymbology.CDSymbologyType.pharmacode;
                break;
            case 128:
                result = CDSymbology.CDSymbologyType.matrix2of5;
                break;
            case 256:
                result = CDSymbology.CDSymbologyType.straight2of5;
                break;
            case 512:
                result = CDSymbology.CDSymbologyType.code49;
                break;
            case 2048:
                result = CDSymbology.CDSymbologyType.codablockF;
                break;
            case 4096:
                result = CDSymbology.CDSymbologyType.uspsPostnet;
                break;
            case 8192:
                result = CDSymbology.CDSymbologyType.uspsPlanet;
                break;
            case 16384:
                result = CDSymbology.CDSymbologyType.uspsIntelligentMail;
                break;
            case 32768:
                result = CDSymbology.CDSymbologyType.australiaPost;
                break;
            case 65536:
                result = CDSymbology.CDSymbologyType.dutchPost;
                break;
            case 131072:
                result = CDSymbology.CDSymbologyType.japanPost;
                break;
            case 262144:
                result = CDSymbology.CDSymbologyType.royalMail;
                break;
            case 524288:
                result = CDSymbology.CDSymbologyType.upuTag;
                break;
            case 1048576:
                result = CDSymbology.CDSymbologyType.koreaPost;
                break;
            case 2097152:
                result = CDSymbology.CDSymbologyType.hongkong2of5;
                break;
            case 4194304:
                result = CDSymbology.CDSymbologyType.nec2of5;
                break;
            case 8388608:
                result = CDSymbology.CDSymbologyType.iata2of5;
                break;
            case 16777216:
                result = CDSymbology.CDSymbologyType.canadaPost;
                break;
            case 33554432:
                result = CDSymbology.CDSymbologyType.bc412;
                break;
            // Bits 26 to 31 are spelled out, with -2147483648 being bit 31 of a signed int, but
            // they share the default branch and all yield undefined.
            case 67108864:
            case 134217728:
            case 268435456:
            case 536870912:
            case 1073741824:
            case -2147483648:
            default: {
                result = CDSymbology.CDSymbologyType.undefined;
                break;
            }
        }
        return result;
    }

    /**
     * High-family counterpart of parseSymbologyMaskLow. Bits 1 to 28 map to types, and each set
     * bit writes back or resets the matching CDSymbology settings. Afterwards two global flags are
     * written whatever the mask held. Bit numbering follows symbologyTypeHigh, where bit i is the
     * value 2^i; for example, bit 13 and 8192 both mean code128. Example: mask 6, binary 110,
     * yields dataMatrix and qrCode.
     */
    static HashSet<CDSymbology.CDSymbologyType> parseSymbologyMaskHigh (int mask, boolean debugMode) {
        HashSet<CDSymbology.CDSymbologyType> types = new HashSet<>();

        //Mask through the bits to see which symbologies are set in the mask parameter
        String binary = Integer.toBinaryString(mask);
        // As in the low parser, bits above the highest set bit are not visited. Bits are handled
        // in ascending order, which decides which of two writes to a shared settings group happens
        // last.
        for (int j = 0; j < binary.length(); j++) {
            if (isBitSet(mask, j)) {
                // Bit 0 (value 1) has no case, so goCode, which symbologyTypeHigh maps from the
                // value 1, is never added to the result here.
                switch (j) {
                    case 1:
                        types.add(CDSymbology.CDSymbologyType.dataMatrix);
                        if(debugMode)
                            CDSymbology.DataMatrix.reapplySettings();
                        else
                            CDSymbology.DataMatrix.resetToDefaults();
                        break;
                    case 2:
                        types.add(CDSymbology.CDSymbologyType.qrCode);
                        if(debugMode)
                            CDSymbology.QRCode.reapplySettings();
                        else
                            CDSymbology.QRCode.resetToDefaults();
                        break;
                    case 3:
                        types.add(CDSymbology.CDSymbologyType.aztecCode);
                        if(debugMode)
                            CDSymbology.Aztec.reapplySettings();
                        else
                            CDSymbology.Aztec.resetToDefaults();
                        break;
                    case 4:
                        types.add(CDSymbology.CDSymbologyType.maxiCode);
                        if(debugMode)
                            CDSymbology.MaxiCode.reapplySettings();
                        else
                            CDSymbology.MaxiCode.resetToDefaults();
                        break;
                    case 5:
                        types.add(CDSymbology.CDSymbologyType.pdf417);
                        if(debugMode)
                            CDSymbology.PDF417.reapplySettings();
                        else
                            CDSymbology.PDF417.resetToDefaults();
                        break;
                    // Micro PDF417 has no settings group of its own in this method. Bit 6
                    // reapplies or resets the PDF417 group, the same group bit 5 handles.
                    case 6:
                        types.add(CDSymbology.CDSymbologyType.microPDF417);
                        if(debugMode)
                            CDSymbology.PDF417.reapplySettings();
                        else
                            CDSymbology.PDF417.resetToDefaults();
                        break;
                    // Bits 7 to 9 are the three composite components. In debug mode, each bit
                    // writes its own component flag back through its setter. Otherwise each resets
                    // the whole CompositeCode group, so setting any one of these bits restores the
                    // defaults for all three components.
                    case 7:
                        types.add(CDSymbology.CDSymbologyType.databarOmniTruncatedCCA);
                        if(debugMode)
                            CDSymbology.CompositeCode.setCompositeCodeA(CDSymbology.CompositeCode.getCompositeCodeA());
                        else
                            CDSymbology.CompositeCode.resetToDefaults();
                        break;
                    case 8:
                        types.add(CDSymbology.CDSymbologyType.databarOmniTruncatedCCB);
                        if(debugMode)
                            CDSymbology.CompositeCode.setCompositeCodeB(CDSymbology.CompositeCode.getCompositeCodeB());
                        else
                            CDSymbology.CompositeCode.resetToDefaults();
                        break;
                    case 9:
                        types.add(CDSymbology.CDSymbologyType.databarOmniTruncatedCCC);
                        if(debugMode)
                            CDSymbology.CompositeCode.setCompositeCodeC(CDSymbology.CompositeCode.getCompositeCodeC());
                        else
                            CDSymbology.CompositeCode.resetToDefaults();
                        break;
                    case 10:
                        types.add(CDSymbology.CDSymbologyType.code39);
                        if(debugMode)
                            CDSymbology.Code39.reapplySettings();
                        else
                            CDSymbology.Code39.resetToDefaults();
                        break;
                    case 11:
                        types.add(CDSymbology.CDSymbologyType.interleaved2of5);
                        if(debugMode)
                            CDSymbology.Interleaved2Of5.reapplySettings();
                        else
                            CDSymbology.Interleaved2Of5.resetToDefaults();
                        break;
                    case 12:
                        types.add(CDSymbology.CDSymbologyType.codabar);
                        if(debugMode)
                            CDSymbology.Codabar.reapplySettings();
                        else
                            CDSymbology.Codabar.resetToDefaults();
                        break;
                    case 13:
                        types.add(CDSymbology.CDSymbologyType.code128);
                        if(debugMode)
                            CDSymbology.Code128.reapplySettings();
                        else
                            CDSymbology.Code128.resetToDefaults();
                        break;
                    case 14:
                        types.add(CDSymbology.CDSymbologyType.code93);
                        if(debugMode)
                            CDSymbology.Code93.reapplySettings();
                        else
                            CDSymbology.Code93.resetToDefaults();
                        break;
                    case 15:
                        types.add(CDSymbology.CDSymbologyType.upca);
                        if(debugMode)
                            CDSymbology.UPCA.reapplySettings();
                        else
                            CDSymbology.UPCA.resetToDefaults();
                        break;
                    case 16:
                        types.add(CDSymbology.CDSymbologyType.upce);
                        if(debugMode)
                            CDSymbology.UPCE.reapplySettings();
                        else
                            CDSymbology.UPCE.resetToDefaults();
                        break;
                    case 17:
                        types.add(CDSymbology.CDSymbologyType.ean13);
                        if(debugMode)
                            CDSymbology.EAN13.reapplySettings();
                        else
                            CDSymbology.EAN13.resetToDefaults();
                        break;
                    case 18:
                        types.add(CDSymbology.CDSymbologyType.ean8);
                        if(debugMode)
                            CDSymbology.EAN8.reapplySettings();
                        else
                            CDSymbology.EAN8.resetToDefaults();
                        break;
                    // The five databar bits each touch one flag of the shared GS1Databar group,
                    // and each is written only when its own bit is set. Outside debug mode these
                    // flags get fixed values rather than a reset: omni-truncated becomes true,
                    // while stacked, limited, expanded and expanded-stacked become false.
                    case 19:
                        types.add(CDSymbology.CDSymbologyType.gs1DatabarOmniTruncated);
                        if(debugMode)
                            CDSymbology.GS1Databar.setOmniTruncated(CDSymbology.GS1Databar.getOmniTruncated());
                        else
                            CDSymbology.GS1Databar.setOmniTruncated(true);
                        break;
                    case 20:
                        types.add(CDSymbology.CDSymbologyType.gs1DatabarStacked);
                        if(debugMode)
                            CDSymbology.GS1Databar.setStacked(CDSymbology.GS1Databar.getStacked());
                        else
                            CDSymbology.GS1Databar.setStacked(false);
                        break;
                    case 21:
                        types.add(CDSymbology.CDSymbologyType.gs1DatabarLimited);
                        if(debugMode)
                            CDSymbology.GS1Databar.setLimited(CDSymbology.GS1Databar.getLimited());
                        else
                            CDSymbology.GS1Databar.setLimited(false);
                        break;
                    case 22:
                        types.add(CDSymbology.CDSymbologyType.gs1DatabarExpanded);
                        if(debugMode)
                            CDSymbology.GS1Databar.setExpanded(CDSymbology.GS1Databar.getExpanded());
                        else
                            CDSymbology.GS1Databar.setExpanded(false);
                        break;
                    case 23:
                        types.add(CDSymbology.CDSymbologyType.gs1DatabarExpandedStacked);
                        if(debugMode)
                            CDSymbology.GS1Databar.setExpandedStacked(CDSymbology.GS1Databar.getExpandedStacked());
                        else
                            CDSymbology.GS1Databar.setExpandedStacked(false);
                        break;
                    case 24:
                        types.add(CDSymbology.CDSymbologyType.hanxin);
                        if(debugMode)
                            CDSymbology.HanXin.reapplySettings();
                        else
                            CDSymbology.HanXin.resetToDefaults();
                        break;
                    // Micro QR shares the QRCode group with bit 2, so a mask with both bits set
                    // resets or reapplies that group twice.
                    case 25:
                        types.add(CDSymbology.CDSymbologyType.qrCodeMicro);
                        if(debugMode)
                            CDSymbology.QRCode.reapplySettings();
                        else
                            CDSymbology.QRCode.resetToDefaults();
                        break;
                    // Outside debug mode, bit 26 turns QR model 1 on directly. Bits are walked
                    // upward, so this runs after any QRCode reset from bits 2 or 25 in the same
                    // mask, and those resets cannot undo it during this call.
                    case 26:
                        types.add(CDSymbology.CDSymbologyType.qrCodeModel1);
                        if(debugMode)
                            CDSymbology.QRCode.reapplySettings();
                        else
                            CDSymbology.QRCode.setModel1(true);
                        break;
                    case 27:
                        types.add(CDSymbology.CDSymbologyType.gridMatrix);
                        if(debugMode)
                            CDSymbology.GridMatrix.reapplySettings();
                        else
                            CDSymbology.GridMatrix.resetToDefaults();
                        break;
                    case 28:
                        types.add(CDSymbology.CDSymbologyType.dotcode);
                        if(debugMode)
                            CDSymbology.DotCode.reapplySettings();
                        else
                            CDSymbology.DotCode.resetToDefaults();
                        break;
                    // Bits 29 to 31 are listed only to fall into default and add nothing.
                    // symbologyTypeHigh maps bit 30 to qrConfigurationCode, but this parser never
                    // returns that type.
                    case 29:
                    case 30:
                    case 31:
                    default:
                        break;
                }
            }
        }
        // These two global flags are written on every call, even for mask 0. In debug mode each
        // current value is written back through its setter; otherwise both become false.
        if(debugMode)
            CDSymbology.setReducedAggressiveness(CDSymbology.getReducedAggressiveness());
        else
            CDSymbology.setReducedAggressiveness(false);

        if(debugMode)
            CDSymbology.setSendAIMSymbID(CDSymbology.getSendAIMSymbID());
        else
            CDSymbology.setSendAIMSymbID(false);

        return types;
    }

    /**
     * Maps one high-family result value to a type. Besides single flags, it accepts a base flag
     * plus one composite flag of 128, 256 or 512, which select the CC-A, CC-B or CC-C variant of
     * that base. Any other combination returns undefined. Example: 2048 gives interleaved2of5,
     * while 2048 + 128 = 2176 has no case and gives undefined.
     */
    public static CDSymbology.CDSymbologyType symbologyTypeHigh (int symbologyType) {
        CDSymbology.CDSymbologyType result;
        switch (symbologyType) {
            case 1:
                result = CDSymbology.CDSymbologyType.goCode;
                break;
            case 2:
                result = CDSymbology.CDSymbologyType.dataMatrix;
                break;
            case 4:
                result = CDSymbology.CDSymbologyType.qrCode;
                break;
            case 8:
                result = CDSymbology.CDSymbologyType.aztecCode;
                break;
            case 16:
                result = CDSymbology.CDSymbologyType.maxiCode;
                break;
            case 32:
                result = CDSymbology.CDSymbologyType.pdf417;
                break;
            case 64:
                result = CDSymbology.CDSymbologyType.microPDF417;
                break;
            case 128:
                result = CDSymbology.CDSymbologyType.databarOmniTruncatedCCA;
                break;
            case 256:
                result = CDSymbology.CDSymbologyType.databarOmniTruncatedCCB;
                break;
            case 512:
                result = CDSymbology.CDSymbologyType.databarOmniTruncatedCCC;
                break;
            case 1024:
                result = CDSymbology.CDSymbologyType.code39;
                break;
            case 2048:
                result = CDSymbology.CDSymbologyType.interleaved2of5;
                break;
            case 4096:
                result = CDSymbology.CDSymbologyType.codabar;
                break;
            case 8192:
                result = CDSymbology.CDSymbologyType.code128;
                break;
            // Composite values are sums: 8320 = 8192 (code128) + 128 (CC-A), 8448 = 8192 + 256 and
            // 8704 = 8192 + 512. The same pattern repeats below for UPC-A, UPC-E, EAN-13, EAN-8
            // and each databar flag; for example, 32896 = 32768 + 128 gives upca_CCA.
            case 8320:
                result = CDSymbology.CDSymbologyType.code128_CCA;
                break;
            case 8448:
                result = CDSymbology.CDSymbologyType.code128_CCB;
                break;
            case 8704:
                result = CDSymbology.CDSymbologyType.code128_CCC;
                break;
            case 16384:
                result = CDSymbology.CDSymbologyType.code93;
                break;
            case 32768:
                result = CDSymbology.CDSymbologyType.upca;
                break;
            case 32896:
                result = CDSymbology.CDSymbologyType.upca_CCA;
                break;
            case 33024:
                result = CDSymbology.CDSymbologyType.upca_CCB;
                break;
            case 33280:
                result = CDSymbology.CDSymbologyType.upca_CCC;
                break;
            case 65536:
                result = CDSymbology.CDSymbologyType.upce;
                break;
            case 65664:
                result = CDSymbology.CDSymbologyType.upce_CCA;
                break;
            case 65792:
                result = CDSymbology.CDSymbologyType.upce_CCB;
                break;
            case 66048:
                result = CDSymbology.CDSymbologyType.upce_CCC;
                break;
            case 131072:
                result = CDSymbology.CDSymbologyType.ean13;
                break;
            case 131200:
                result = CDSymbology.CDSymbologyType.ean13_CCA;
                break;
            case 131328:
                result = CDSymbology.CDSymbologyType.ean13_CCB;
                break;
            case 131584:
                result = CDSymbology.CDSymbologyType.ean13_CCC;
                break;
            case 262144:
                result = CDSymbology.CDSymbologyType.ean8;
                break;
            case 262272:
                result = CDSymbology.CDSymbologyType.ean8_CCA;
                break;
            case 262400:
                result = CDSymbology.CDSymbologyType.ean8_CCB;
                break;
            case 262656:
                result = CDSymbology.CDSymbologyType.ean8_CCC;
                break;
            case 524288:
                result = CDSymbology.CDSymbologyType.gs1DatabarOmniTruncated;
                break;
            // 524416 = 524288 (gs1DatabarOmniTruncated) + 128 maps to db14_CCA. Adding 256 or 512
            // instead gives db14_CCB or db14_CCC.
            case 524416:
                result = CDSymbology.CDSymbologyType.db14_CCA;
                break;
            case 524544:
                result = CDSymbology.CDSymbologyType.db14_CCB;
                break;
            case 524800:
                result = CDSymbology.CDSymbologyType.db14_CCC;
                break;
            case 1048576:
                result = CDSymbology.CDSymbologyType.gs1DatabarStacked;
                break;
            case 1048704:
                result = CDSymbology.CDSymbologyType.databarStackedCCA;
                break;
            case 1048832:
                result = CDSymbology.CDSymbologyType.databarStackedCCB;
                break;
            case 1049088:
                result = CDSymbology.CDSymbologyType.databarStackedCCC;
                break;
            case 2097152:
                result = CDSymbology.CDSymbologyType.gs1DatabarLimited;
                break;
            case 2097280:
                result = CDSymbology.CDSymbologyType.databarLimitedCCA;
                break;
            case 2097408:
                result = CDSymbology.CDSymbologyType.databarLimitedCCB;
                break;
            case 2097664:
                result = CDSymbology.CDSymbologyType.databarLimitedCCC;
                break;
            case 4194304:
                result = CDSymbology.CDSymbologyType.gs1DatabarExpanded;
                break;
            case 4194432:
                result = CDSymbology.CDSymbologyType.databarExpandedCCA;
                break;
            case 4194560:
                result = CDSymbology.CDSymbologyType.databarExpandedCCB;
                break;
            case 4194816:
                result = CDSymbology.CDSymbologyType.databarExpandedCCC;
                break;
            case 8388608:
                result = CDSymbology.CDSymbologyType.gs1DatabarExpandedStacked;
                break;
            case 8388736:
                result = CDSymbology.CDSymbologyType.databarExpandedStackedCCA;
                break;
            case 8388864:
                result = CDSymbology.CDSymbologyType.databarExpandedStackedCCB;
                break;
            case 8389120:
                result = CDSymbology.CDSymbologyType.databarExpandedStackedCCC;
                break;
            case 16777216:
                result = CDSymbology.CDSymbologyType.hanxin;
                break;
            case 33554432:
                result = CDSymbology.CDSymbologyType.qrCodeMicro;
                break;
            case 67108864:
                result = CDSymbology.CDSymbologyType.qrCodeModel1;
                break;
            case 134217728:
                result = CDSymbology.CDSymbologyType.gridMatrix;
                break;
            case 268435456:
                result = CDSymbology.CDSymbologyType.dotcode;
                break;
            // Bit 29 and bit 31 (bit 31 is written as the negative int -2147483648) map to
            // undefined explicitly, the same result the default branch gives.
            case 536870912:
            case -2147483648:
                result = CDSymbology.CDSymbologyType.undefined;
                break;
            // Bit 30 alone is the only value above the dotcode flag that maps to a real type.
            case 1073741824:
                result = CDSymbology.CDSymbologyType.qrConfigurationCode;
                break;
            default:
                result = CDSymbology.CDSymbologyType.undefined;
                break;
        }
        return result;

    }

    /**
     * Returns the text between a fixed four-character prefix and a two-character suffix of a
     * license string, with every CDSDKLIC and every double quote removed. Inputs that are blank or
     * shorter than 30 characters return the literal InvalidString. Example: a 30-character input
     * keeps characters 4 to 27, 24 in all, before the removals. A null input throws
     * NullPointerException at trim.
     */
    public static String cleanLicenseString(String str) {
        // The length check runs on the untrimmed string, so 30 characters pass as long as at least
        // one is not whitespace. Requiring at least 30 characters also keeps the substring bounds
        // below valid.
        if (str.trim().equals("") || str.length() < 30) {
            return "InvalidString";
        }
        else {
            // Cutting at index 4 and at length minus 2 removes six characters in all; a
            // 40-character input keeps 34.
            String licenseInfo = str.substring(4, str.length() - 2);
            // replace removes each literal occurrence. replaceAll takes a regular expression, but
            // a lone double quote has no special meaning there, so it also removes every quote.
            return licenseInfo.replace("CDSDKLIC","").replaceAll("\"","");
        }
    }

    /**
     * Returns, in ascending order, the index of every tok that is not inside a double-quoted span.
     * Each double quote toggles the quoted state, so quotes pair up left to right, and an
     * unmatched quote hides every tok after it. Example: in a "b c" d with tok a space, the spaces
     * at 1 and 7 are returned and the one at 4 is skipped.
     */
    private static List<Integer> findUnquotedIndices(String str, char tok) {
        //Collects the positions of a character, only where the character is not between quotes
        char[] chars = str.toCharArray();
        List<Integer> indices = new ArrayList<>();
        // There is no escape for a quote inside a quoted span; a backslash is an ordinary
        // character and does not protect the quote after it.
        boolean quoted = false;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\"') {
                if (quoted) {
                    quoted = false;
                } else {
                    quoted = true;
                }
            }
            // The toggle happens before this check, so if tok is itself a double quote, an opening
            // quote is not recorded but a closing one is.
            if (chars[i] == tok && !quoted) {
                indices.add(i);
            }
        }
        return indices;
    }

    private static String[] splitHashFields(String str) {
        // These indices refer to the inner substring, so inner below must be cut with exactly the
        // same bounds.
        List<Integer> indices = findUnquotedIndices(str.substring(4, str.length() - 2), '#');
        List<String> fields = new ArrayList<>();
        String inner = str.substring(4, str.length() - 2);
        // Neighbouring indices are paired, so n separators produce n - 1 fields. Two adjacent '#'
        // produce an empty field, which applyConfigString later skips.
        for (int i = 0; i < indices.size() - 1; i++) {
            fields.add(inner.substring(indices.get(i) + 1, indices.get(i + 1)));
        }

        // Passing a zero-length array lets toArray allocate a String array of exactly the right
        // size.
        String[] array = new String[]{};
        return fields.toArray(array);
    }

    /**
     * Splits a line into three fields at its unquoted spaces, so a quoted value may contain
     * spaces. The quotes are kept in the middle field. Example: 804 "a b" 1 has unquoted spaces at
     * 3 and 9 and gives 804, "a b" with its quotes, and 1.
     */
    private static String[] splitSpaceFields(String str) {
        List<Integer> indices = findUnquotedIndices(str, ' ');
        List<String> fields = new ArrayList<>();
        // Any count other than exactly two unquoted spaces, such as a double space between fields,
        // yields an empty array, which applyConfigLine then ignores.
        if (indices.size() == 2) {
            fields.add(str.substring(0, indices.get(0)));
            fields.add(str.substring(indices.get(0) + 1, indices.get(1)));
            // The last field runs to the end of the string, so any trailing characters stay
            // attached to it.
            fields.add(str.substring(indices.get(1) + 1));
        }

        String[] array = new String[]{};
        return fields.toArray(array);
    }

    /**
     * Applies one config line of the form id value persist. Lines containing a double quote are
     * split with quote awareness; other lines are split on single spaces. Only lines with exactly
     * three fields are used, and the rest are ignored without logging. A non-numeric persist
     * field, or a non-numeric unquoted value, throws NumberFormatException to the caller.
     */
    private static void applyConfigLine(String str) {
        // split on a single space drops trailing empty strings but keeps inner ones. A line with a
        // double space such as 101, two spaces, 1 1 therefore gives four fields and is ignored.
        String[] fields = str.contains("\"") ? splitSpaceFields(str) : str.split(" ");

        if (fields.length == 3) {
            // persist is parsed before the value type is decided. Only 1 later means store to
            // preferences; any other integer means apply natively only.
            int persistSettings = Integer.parseInt(fields[2]);
            // A quoted value must be longer than one character, so a lone quote is not treated as
            // a string. All quotes are stripped, so "x" becomes x, and an empty pair becomes the
            // empty string.
            if (fields[1].length() > 1 && fields[1].contains("\"")) {
                String stringValue = fields[1].replaceAll("\"", "");
                applyBarcodeStringConfig(fields[0], stringValue, persistSettings);
            } else {
                int barcodeValue = Integer.parseInt(fields[1]);
                applyBarcodeIntConfig(fields[0], barcodeValue, persistSettings);
            }
        }
    }

    /**
     * Entry point for a full configuration string: it splits the string into '#'-delimited lines
     * and applies each in order, so when two lines set the same id the later one wins. Strings
     * that are blank or shorter than 6 characters are ignored, which also keeps the substring in
     * splitHashFields in range. A line that throws NumberFormatException stops the loop; lines
     * after it are not applied, while earlier ones stay applied.
     */
    public static void applyConfigString(String str) {
        if (str.trim().equals("") || str.length() < 6)
            return;
        String[] lines = splitHashFields(str);

        for (String line : lines) {
            // Blank and whitespace-only lines, such as those produced by two adjacent '#', are
            // skipped rather than parsed.
            if (line.trim().equals("") || line.length() == 0) {
                continue;
            }
            applyConfigLine(line);

        }
    }

    /**
     * Applies one integer setting by id. For each recognised id, it stores the value under a fixed
     * preferences key when persistSettings is exactly 1, then passes the numeric id and value to
     * NativeLib.setConfigInteger. An id with no case is logged by the first line and otherwise
     * ignored, so it reaches neither preferences nor the native layer. The id string is parsed
     * again for the native call, which works because every case label is made of digits.
     */
    static void applyBarcodeIntConfig(String id, int value, int persistSettings) {
        Log.i("Config Barcode:", id + " : " + value);
        NativeLib nativeLib = NativeLib.instance;
        switch (id) {
            case "100":  //Go Code Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GoCode_Enable", value == 1 ? 1 : 0);
                // On/off settings are normalised: only 1 means on, and every other value, such as
                // 2 or -1, is sent and stored as 0.
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "101":  //Data Matrix Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DataMatrix_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "102":  //QR Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_QR_ENABLE", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "103":  //Aztec Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Aztec_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "104":  //MaxiCode Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MaxiCode_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "105":  //PDF417 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PDF417_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "106":  //Micro PDF417 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MicroPDF417_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "107": //Databar Omni Truncated CC-A Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_CompositeCode_ComponentAEnable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "108": //Databar Omni Truncated CC-B Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_CompositeCode_ComponentBEnable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "109": //Databar Omni Truncated CC-C Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_CompositeCode_ComponentCEnable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "110":  //Code128 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code128_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "111":  //Code39 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code39_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "112":  //Code93 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code93_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "113":  //Interleaved 2 of 5 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Interleaved2Of5_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "114":  //Codabar Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Codabar_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "115":  //UPC-A Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "116":  //UPC-E Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "117":  //EAN 13 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN13_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "118":  //EAN 8 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "119":  //Databar Omni Directional Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GS1Databar_OmniTruncatedDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "120": //Databar Stacked Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GS1Databar_StackedDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "121": //Databar Limited Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GS1Databar_LimitedDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "122": //Databar Expanded Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GS1Databar_ExpandedDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "123": //Databar Expanded Stacked Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GS1Databar_ExpandedStackDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;

            case "127": //HAN Xin Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_HanXin_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "128": //MicroQR Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MicroQR_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "129": //QR Model 1
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_QR_Model1", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "130": //Grid Matrix Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GridMatrix_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "133": //Dot Code Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DotCode_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;

            case "140":  //Code11 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code11_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "141":  //Code32 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code32_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "142":  //Plessey Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Plessey_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "143":  //MSI Plessey Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MSIPlessey_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "144":  //Telepen Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Telepen_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "145":  //Trioptic Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Trioptic_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            // This id ignores value: 0 is stored and sent whatever the line says. The same holds
            // for ids 165 and 247 below.
            case "146": //PharmaCode
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PharmaCode_Enable", 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), 0);
                break;
            case "147":  //Matrix2Of5 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Matrix2Of5_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "148":  //Straight 2 of 5 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Straight2Of5_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "149":  //Code49 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code49_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "151":
                //Codablock F Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_CodaBlock_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "152": //HongKong2of5 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_HongKong2Of5_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "153": //USPS Postnet Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_USPSPostnet_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "154": //USPS Planet Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_USPSPlanet_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "155": //USPS IntelligentMail Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_USPSIntelligentMail_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "156": //UPU Tag Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPU_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "157": //AustraliaPost Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_AustraliaPost_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "158": //DutchPost Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DutchPost_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "159": //Japan Post Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_JapanPost_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "160": //Royal Mail Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_RoyalMail_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "161": //Korea Post Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_KoreaPost_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "162": //NEC2Of5 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_NEC2Of5_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "163": //IATA2Of5 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Iata2Of5_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "164": //Canada Post Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_CanadaPost_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "165": //BC412 Enable
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_BC412_Enable", 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), 0);
                break;


            //BARCODE SETTINGS
            case "200":  //Code39 Checksum
                // The checksum, polarity, length and count settings from here on pass value
                // through unchanged, so any integer, including a negative one, is both stored and
                // sent. Ids that are on/off flags still use the 1-or-0 rule.
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code39_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "201":  //Interleaved2Of5 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Interleaved2Of5_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "202":  //Codabar Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Codabar_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "203":  //Code39 Full ASCII
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code39_FullASCII", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "204":  //I2of5 Length (Must be even number)
                // For this id, the stored value is forced even: an odd value is saved as 8
                // instead, while the native call below still receives the original value. Example:
                // value 13 stores 8 and sends 13; value 12 stores and sends 12.
                if (persistSettings == 1) {
                    if (value % 2 == 0)
                        PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", value);
                    else
                        PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Interleaved2Of5_LengthPlusQuietZone", 8);
                }
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "205":  //Data Matrix Rectangle Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DataMatrix_RectDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "207":  //UPC-E Expansion
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_Expansion", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "209":  //Data Matrix Polarity
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DataMatrix_Polarity", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "210":  //QR Mirror
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_QR_Mirror", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "211":  //Aztec Polarity
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Aztec_Polarity", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "212":  //Go Code Polarity
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GoCode_Polarity", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "214":  //Grid Matrix Polarity
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GridMatrix_Polarity", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "215":  //Dot Code Polarity
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DotCode_Polarity", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "217":  //Data Matrix Mirror Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DataMatrix_Mirror", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "218":  //QR Polarity
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_QR_Polarity", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "219":  //Aztec Mirror Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Aztec_MirrorDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;

            case "222":  //Grid Matrix Mirror Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_GridMatrix_MirrorDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "223":  //Dot Code Mirror Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DotCode_MirrorDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;

            case "225":  //Data Matrix Rect Extended Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_DataMatrix_RectExtendedDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "239":  //Code11 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code11_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "241":  //MSI Plessey Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MSIPlessey_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "242":  //MSI Plessey Strip Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MSIPlessey_StripChecksum", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "243":  //Pharma Code Minimum Bars
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PharmaCode_MinimumBars", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "244":  //Pharma Code Maximum Bars
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PharmaCode_MaximumBars", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "245":  //Pharma Code Minimum Value
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PharmaCode_MinimumValue", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "246":  //Pharma Code Maximum Value
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PharmaCode_MaximumValue", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "247": //Pharma Code Reverse Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_PharmaCode_ReverseDecoding", 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), 0);
                break;
            case "249":  //Code 11 Strip Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code11_StripChecksum", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "250":  //Convert UPCA To EAN13
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_ConvertToEAN13", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "251":  //Convert EAN8 ToEAN13
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_ConvertToEAN13", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "254":  //Strip UPC-A System Number Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_StripUPCASysNumberDigit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "255":  //Strip UPC-E System Number Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_StripUPCESysNumberDigit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "256":  //Strip UPC-A Check Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_StripCheckDigit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "257":  //Strip UPC-E Check Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_StripCheckDigit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "258":  //Strip EAN 13 Check Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN13_StripCheckDigit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "259":  //Strip EAN 8 Check Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_StripCheckDigit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "260":  //Strip Codabar Start Stop Character
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Codabar_StripStartStopChar", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "261":  //Strip Code39 Start Stop Character
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code39_StripStartStopChar", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value != 1 ? 1 : 0);
                break;
            case "262":  //Strip Trioptic Start Stop Character
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Trioptic_StripStartStopChar", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value != 1 ? 1 : 0);
                break;
            case "271": //BC412 Reverse Decoding
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_BC412_ReverseDecoding", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "278":  //UPC-A 2 Digit Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_Supplement2Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "279":  //UPC-E 2digit Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_Supplement2Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "280":  //EAN13 Supplement2Digit
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN13_Supplement2Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "281":  //EAN 8 Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_Supplement2Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "282":  //UPC-A 5 Digit Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_Supplement5Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "283":  //UPC-E 5 DigitSupplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_Supplement5Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "284":  //EAN 13 5 Digit Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN13_Supplement5Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "285":  //EAN 8 5 Digit Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_Supplement5Digit", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "286":  //UPC-A Add Space Between Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_SupplementAddSpace", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "287":  //UPC-E Add Space Between Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_SupplementAddSpace", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "288":  //EAN13 Add Space Between Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN13_SupplementAddSpace", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "289":  //EAN 8 Add Space Between Supplementals
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_SupplementAddSpace", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "290":  //UPC-A Supplemental Required
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCA_SupplementRequired", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "291":  //UPC-E Supplemental Required
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_UPCE_SupplementRequired", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "292":  //EAN 13 Supplemental Required
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN13_SupplementRequired", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "293":  //EAN8 Supplemental Required
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_EAN8_SupplementRequired", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;


            case "296":  //Interleaved 25 Reject Partial Decodes
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Interleaved2Of5_RejectPartialDecode", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            // The four DPM ids all persist to the single key CDSDK_PERF_DPM as a mode name, so
            // whichever of them is applied last decides the stored mode. A value other than 1
            // stores disable, even if another DPM mode was saved earlier. The native side receives
            // each id separately.
            case "359": //Enable DPM Dot-Peen Dark On Light
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DPM", dpmModeName(value == 1 ? CDPerformanceFeatures.CDDPM.dotPeenDarkOnLight : CDPerformanceFeatures.CDDPM.disable));
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "360": //Enable DPM Dot-Peen Light On Dark
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DPM", dpmModeName(value == 1 ? CDPerformanceFeatures.CDDPM.dotPeenLightOnDark : CDPerformanceFeatures.CDDPM.disable));
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "361": //Enable DPM Laser Chem Etch
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DPM", dpmModeName(value == 1 ? CDPerformanceFeatures.CDDPM.laserChemEtch : CDPerformanceFeatures.CDDPM.disable));
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            case "362": //Enable DPM Dot-peen and Etching
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DPM", dpmModeName(value == 1 ? CDPerformanceFeatures.CDDPM.dotpeenAndEtch : CDPerformanceFeatures.CDDPM.disable));
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            // Minimum-length settings are passed on without checks; 0 or a negative number is
            // stored and sent as given.
            case "500":  //Code39 Minimun Length
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code39_MinimumLength", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "501": //CodabarMinimumLength
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Codabar_MinimunLength", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "502":  //Code128 Minimum Length
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code128_MinimumLength", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "503":  //Code93MinimumLength
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Code93_MinimumLength", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "510": //Iata2Of5 Minimum Length
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Iata2Of5_MinimunLength", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "511": //MSIPlessey Minimum Length
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_MSIPlessey_MinimumLength", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "514":  //Straight2of5 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Straight2Of5_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "515":  //Iata2of5 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Iata2Of5_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "516":  //Matrix2of5 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_Matrix2Of5_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "517":  //NEC2of5 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_NEC2Of5_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "518":  //Hongkong2of5 Checksum
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_SYM_HongKong2Of5_Checksum", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
            case "810":  //Enable Data formatting
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataFormatting_Enable", value == 1 ? 1 : 0);
                nativeLib.setConfigInteger(Integer.parseInt(id), value == 1 ? 1 : 0);
                break;
            // The preferences key here is lowercase, unlike the CDSDK_ keys elsewhere, so code
            // that reads this setting back must use this exact spelling.
            case "811":  //Output validation option
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("cdsdk_format_output_option_validation", value);
                nativeLib.setConfigInteger(Integer.parseInt(id), value);
                break;
        }
    }

    /**
     * Applies one string setting. Unlike the integer path, the value goes to
     * NativeLib.setConfigString for every id before the switch, so an unrecognised id still
     * reaches the native layer. The switch only decides whether to store the value in preferences,
     * which again requires persistSettings to be exactly 1.
     */
    private static void applyBarcodeStringConfig(String id, String value, int persistSettings) {
        Log.i("Config Barcode:", id + " : " + value);
        NativeLib nativeLib = NativeLib.instance;
        char[] chars = value.toCharArray();
        // charsToDirectBuffer converts one byte per char, so characters above U+00FF do not
        // survive intact.
        ByteBuffer bb =  charsToDirectBuffer(chars);
        nativeLib.setConfigString(Integer.parseInt(id), bb);

        // Only ids 803 to 809 are persisted; each is stored as the string with its quotes already
        // removed.
        switch (id) {
            case "803":  //DLParsingString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataParsing_DLParsing_String", value);
                break;
            case "804":  //DataFormattingString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_DataFormatting_String", value);
                break;
            case "805":  //StrMatchReplaceString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_StrMatchReplace_String", value);
                break;
            case "806":  //GS1ParsingString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_GS1Parsing_String", value);
                break;
            case "807":  //UDIParsingString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_UDIParsing_String", value);
                break;
            case "808":  //ISOParsingString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_ISOParsing_String", value);
                break;
            case "809":  //ISO1ParsingString
                if (persistSettings == 1)
                    PrefUtil.storeSettingsToPreferences("CDSDK_PERF_ISO1Parsing_String", value);
                break;

        }
    }

    /**
     * Gives the preference spelling for a DPM mode; disable and any mode without a case both give
     * disable. A null mode throws NullPointerException, as any switch on a null enum does.
     */
    private static String dpmModeName(CDPerformanceFeatures.CDDPM mode) {
        String modeName;
        switch(mode) {
            case dotPeenDarkOnLight:
                modeName = "dotPeenDarkOnLight";
                break;
            case dotPeenLightOnDark:
                modeName = "dotPeenLightOnDark";
                break;
            case laserChemEtch:
                modeName = "laserChemEtch";
                break;
            case dotpeenAndEtch:
                modeName = "dotpeenAndEtch";
                break;
            case disable:
            default:
                modeName = "disable";
                break;
        }
        return modeName;
    }

    /**
     * Combines four bytes big-endian, with b1 as the most significant. Each shifted byte is masked
     * because Java widens a byte to int with sign extension: (byte)0x80 becomes 0xFFFFFF80 and
     * would otherwise set all higher bits. Example: 0x12, 0x34, 0x56, 0x78 gives 0x12345678, and
     * 0xFF, 0, 0, 0x01 gives 0xFF000001, which is negative.
     */
    public static int packBytesToInt(byte b1, byte b2, byte b3, byte b4) {
        return (b1 << 24 ) & 0xFF000000 |
                (b2 << 16) & 0x00FF0000 |
                (b3 << 8) & 0x0000FF00 |
                (b4 & 0x000000FF);

    }

    /**
     * True when bit i of chunk is 1. It is meaningful for i from 0 to 31, because Java uses only
     * the low five bits of the shift count, so i = 32 would test bit 0 again. Example: chunk 5 has
     * bits 0 and 2 set.
     */
    private static boolean isBitSet(int chunk, int i) {
        return (chunk & (1 << i)) != 0;
    }

    /**
     * Picks the supported preview size whose width and height are closest to w and h, measured by
     * the sum of absolute differences. Returns null when camera is null or reports no preview
     * sizes. Ties keep the size listed first, because only a strictly smaller difference replaces
     * the current choice. Example: for a target of 1280x720, 1280x960 scores 240 and 1024x768
     * scores 304, so 1280x960 wins.
     */
    public static Size closestPreviewSize(final Camera camera, final int w, final int h) {
        Debug.verbose(TAG, "getClosestPreviewSize(" + w + ", " + h + ")");
        Camera.Size closest = null;
        if (camera == null) {
            return null;
        }
        double minDiff = Double.MAX_VALUE;
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null || sizes.size() == 0) {
            return null;
        }
        for (Camera.Size size : sizes) {
            Debug.verbose(TAG, "Found preview size " + size.width + " x " + size.height);
            // The difference is computed in int and then widened to double. Aspect ratio plays no
            // part, so a size of a different shape can win if its sides are numerically closer.
            double diff = Math.abs(size.height - h) + Math.abs(size.width - w);
            if (diff < minDiff) {
                minDiff = diff;
                closest = size;
            }
        }
        // closest is never null here, because the list is non-empty and every finite diff is below
        // Double.MAX_VALUE.
        return new Size(closest.width, closest.height);
    }

    /**
     * Reads the rotation of the default display through the Context held by PrefUtil, which must
     * be set before this is called. The result is a Surface rotation constant from 0 to 3 counting
     * quarter turns, not degrees, so a display turned 90 degrees returns 1. rotateRect and
     * rotateSize, by contrast, compare against the degree values 90 and 270.
     */
    public static int getDisplayRotation() {
        WindowManager wm = (WindowManager)PrefUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Translates a resolution enum into a landscape Size, width first. An enum value without a
     * case is logged and returns 0x0, so callers must treat a zero size as unknown. A null
     * resolution throws NullPointerException from the switch.
     */
    public static Size resolutionToSize(CDCamera.CDResolution resolution) {
        Size size;
        switch (resolution) {
            case res3840x2160:
                size = new Size(3840, 2160);
                break;
            case res1920x1080:
                size = new Size(1920, 1080);
                break;
            case res1280x720:
                size = new Size(1280, 720);
                break;
            case res640x360:
                size = new Size(640, 360);
                break;
            default:
                Log.e(TAG, "Unknown value for resolution: " + resolution);
                size = new Size(0,0);
                break;
        }
        return size;
    }

    /**
     * Copies chars into a direct ByteBuffer of the same length, one byte per char, for handing to
     * native code. No terminating zero byte is added, so the receiver must rely on the buffer's
     * limit, which equals chars.length. An empty array gives a zero-capacity buffer.
     */
    public static ByteBuffer charsToDirectBuffer(char[] chars){
        byte[] bytes = new byte[chars.length];
        for(int i = 0; i < chars.length; i++)
        {
            // The cast keeps only the low 8 bits: 'A' (0x41) stays 0x41, 'é' (0xE9) stays 0xE9,
            // and '€' (0x20AC) becomes 0xAC.
            bytes[i] = (byte)chars[i];
        }
        // allocateDirect places the bytes outside the Java heap, where native code can read them
        // by address.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(chars.length);
        // put leaves the position at the end of the data, so the rewind resets it to 0 and a
        // reader sees every byte. Calling rewind through Buffer binds to the method that exists on
        // every Java version, because ByteBuffer overrides it only from Java 9 on.
        buffer.put(bytes);
        ((Buffer) buffer).rewind();
        return buffer;
    }
}
