package com.quasavex;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quasavex.listeners.CDDecoderResultListener;

import java.nio.ByteBuffer;

/**
 * Decodes the camera's frames. While decoding is on, the camera hands each frame that the decoder
 * asks for (frameRequest 1) to decodeFrame on the decode thread; each barcode found reaches the
 * app's CDDecoderResultListener on the main thread. Camera work that must not block its caller
 * runs on the background thread.
 */
public class CDDecoder {

    public enum CDEncodingCharacter { HEX, UTF8 }

    public static final CDDecoder shared = new CDDecoder();

    final HandlerThread backgroundThread;
    final Handler backgroundHandler;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    volatile Handler decodeHandler;
    /**
     * 1 while the decoder waits for a frame; the camera sets it to 0 when it hands one on.
     */
    volatile int frameRequest = 0;
    /**
     * The part of the frame that is decoded, in image pixels; empty means the whole frame.
     */
    volatile Rect regionOfInterest = new Rect();

    private volatile boolean decoding = false;
    private volatile CDDecoderResultListener resultListener;

    private CDDecoder() {
        backgroundThread = new HandlerThread("CDDecoder.background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    void runInBackground(Runnable runnable) {
        backgroundHandler.post(runnable);
    }

    void runInBackgroundDelayed(Runnable runnable, long delayMillis) {
        backgroundHandler.postDelayed(runnable, delayMillis);
    }

    synchronized void startDecodeThread() {
        if (decodeHandler == null) {
            HandlerThread decodeThread = new HandlerThread("CDDecoder.decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
    }

    public boolean getDecoding() {
        return decoding;
    }

    /**
     * Switching decoding on starts the decode thread if needed and asks for a frame.
     */
    public void setDecoding(boolean decoding) {
        if (decoding) {
            startDecodeThread();
            frameRequest = 1;
        }
        this.decoding = decoding;
    }

    public void setDecoderResultListener(CDDecoderResultListener listener) {
        resultListener = listener;
    }

    Rect getRegionOfInterest() {
        return regionOfInterest;
    }

    /**
     * Decodes a grey frame, rows stride bytes apart, within the region of interest, only while the
     * licence is activated, then asks for the next frame.
     */
    void decodeFrame(ByteBuffer frame, int width, int height, int stride) {
        if (CDLicense.shared.isActivated()) {
            Rect roi = regionOfInterest.isEmpty() ? new Rect(0, 0, width, height) : regionOfInterest;
            NativeLib nativeLib = NativeLib.instance;
            int count = nativeLib.decode(frame, width, height, stride, roi.left, roi.top, roi.right, roi.bottom);
            for (int i = 0; i < count; i++) {
                CDSymbology.CDSymbologyType symbology = CDUtilities.symbologyTypeHigh(nativeLib.resultSymbology(i));
                String data = CDUtilities.bytesToString(nativeLib.resultData(i), CDEncodingCharacter.UTF8.name());
                CDDecoderResultListener listener = resultListener;
                if (listener != null) {
                    mainHandler.post(() -> listener.onDecoderResult(symbology, data));
                }
            }
        }
        frameRequest = 1;
    }
}
