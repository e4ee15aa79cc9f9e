package com.quasavex.listeners;

import com.quasavex.CDSymbology;

/**
 * Receives each barcode that CDDecoder reads from the camera's frames, on the main thread.
 */
public interface CDDecoderResultListener {
    void onDecoderResult(CDSymbology.CDSymbologyType symbology, String data);
}
