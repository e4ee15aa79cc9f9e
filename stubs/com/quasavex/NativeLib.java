/*
 * Stand-in for the maker's native decoder library, which can't be had here. It keeps every value
 * that the library sets and reads it back, refuses every licence key and licence file, and
 * decodes the grey frames that CDDecoder hands it through ZXing (com.google.zxing:core).
 */
package com.quasavex;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NativeLib {

    static final NativeLib instance = new NativeLib();

    /**
     * The answer to every licence call; CDLicense.statusFromCode reads it as invalid.
     */
    private static final int LICENSE_REFUSED = 1;

    /**
     * Each format ZXing reads, the id that enables it (applyBarcodeIntConfig) and its symbology
     * value as CDUtilities.symbologyTypeHigh maps it.
     */
    private static final Object[][] SYMBOLOGIES = {
            {BarcodeFormat.DATA_MATRIX, 101, 2},
            {BarcodeFormat.QR_CODE, 102, 4},
            {BarcodeFormat.AZTEC, 103, 8},
            {BarcodeFormat.MAXICODE, 104, 16},
            {BarcodeFormat.PDF_417, 105, 32},
            {BarcodeFormat.CODE_128, 110, 8192},
            {BarcodeFormat.CODE_39, 111, 1024},
            {BarcodeFormat.CODE_93, 112, 16384},
            {BarcodeFormat.ITF, 113, 2048},
            {BarcodeFormat.CODABAR, 114, 4096},
            {BarcodeFormat.UPC_A, 115, 32768},
            {BarcodeFormat.UPC_E, 116, 65536},
            {BarcodeFormat.EAN_13, 117, 131072},
            {BarcodeFormat.EAN_8, 118, 262144},
            {BarcodeFormat.RSS_14, 119, 524288},
            {BarcodeFormat.RSS_EXPANDED, 122, 4194304},
    };

    /**
     * Every value set, by id: an int as one element, a buffer as its bytes.
     */
    private final Map<Integer, int[]> values = new ConcurrentHashMap<>();
    private final List<Result> results = new ArrayList<>();

    private void keep(int id, ByteBuffer buffer) {
        ByteBuffer bytes = buffer.duplicate();
        int[] kept = new int[bytes.remaining()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = bytes.get() & 0xFF;
        }
        values.put(id, kept);
    }

    /**
     * The value kept under id: element index of it, or 0 when nothing is there.
     */
    int getValue(int id, int index) {
        int[] value = values.get(id);
        return value != null && index < value.length ? value[index] : 0;
    }

    void setValue(int id, int value) {
        values.put(id, new int[]{value});
    }

    int CRD_Get(int handle, int id, int index) {
        return getValue(id, index);
    }

    void CRD_Set(int handle, int id, int value) {
        setValue(id, value);
    }

    void CRD_Set(int handle, int id, ByteBuffer value) {
        keep(id, value);
    }

    void setConfigInteger(int id, int value) {
        setValue(id, value);
    }

    void setConfigString(int id, ByteBuffer value) {
        keep(id, value);
    }

    int setDecodeContextValue(int id, int value) {
        setValue(id, value);
        return 0;
    }

    /**
     * Takes the customer id or the licence key, and refuses it.
     */
    int readBuffer(int type, ByteBuffer buffer) {
        return LICENSE_REFUSED;
    }

    /**
     * Takes a licence file, and refuses it in result[0].
     */
    void update(String path, int[] result) {
        result[0] = LICENSE_REFUSED;
    }

    /**
     * Decodes the grey frame, rows stride bytes apart, within left, top, right, bottom, for every
     * symbology whose enable id is not set to 0. Returns the number of barcodes found, which
     * resultData and resultSymbology then read.
     */
    synchronized int decode(ByteBuffer frame, int width, int height, int stride, int left, int top, int right, int bottom) {
        results.clear();
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, width);
        bottom = Math.min(bottom, height);
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Object[] symbology : SYMBOLOGIES) {
            int[] enabled = values.get((Integer) symbology[1]);
            if (enabled == null || enabled[0] != 0) {
                formats.add((BarcodeFormat) symbology[0]);
            }
        }
        if (right <= left || bottom <= top || formats.isEmpty()) {
            return 0;
        }
        byte[] grey = new byte[stride * height];
        ByteBuffer pixels = frame.duplicate();
        pixels.rewind();
        pixels.get(grey);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(grey, stride, height, left, top,
                right - left, bottom - top, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            results.addAll(Arrays.asList(new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)));
        } catch (NotFoundException e) {
            return 0;
        }
        return results.size();
    }

    byte[] resultData(int index) {
        return results.get(index).getText().getBytes(StandardCharsets.UTF_8);
    }

    int resultSymbology(int index) {
        for (Object[] symbology : SYMBOLOGIES) {
            if (symbology[0] == results.get(index).getBarcodeFormat()) {
                return (Integer) symbology[2];
            }
        }
        return 0;
    }
}
