package com.quasavex;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

/**
 * The parts of the phone's camera2 that Robolectric's shadows leave out.
 */
class CameraShadows {

    /**
     * A capture session that can stop, and that keeps the last repeating request.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        static volatile CaptureRequest repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            repeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /**
     * An image reader that hands on the frame the test gives it.
     */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        static Image next;

        @Implementation
        protected Image acquireNextImage() {
            return next;
        }
    }
}
