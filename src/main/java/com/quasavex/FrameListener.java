package com.quasavex;

import java.util.List;

/**
 * The app's per-frame callback: add one to CDCamera.shared.frameListeners, and it is told on the
 * main thread of each frame that the camera hands to the decoder.
 */
public interface FrameListener {

    void onFrame();

    static void notifyListeners(List<FrameListener> listeners) {
        for (FrameListener listener : listeners) {
            listener.onFrame();
        }
    }
}
