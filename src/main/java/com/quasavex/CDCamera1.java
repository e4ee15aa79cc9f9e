/*
 * Drives one device camera through the android.hardware.Camera API on behalf of a decoder. It
 * opens a camera for the requested position, sizes and hosts a SurfaceView preview, and applies
 * focus, torch, zoom, white balance and exposure settings. Each preview frame the decoder asks for
 * becomes a grayscale buffer posted to CDDecoder's decode handler. Opening goes through the
 * decoder's background runner unless the caller is already on that thread, and
 * cdCamera.cameraReleased makes a reopen wait until a pending release finishes. cameraLock
 * serializes frame processing, preview start and stop, release and focus-mode changes, while
 * previewRequested lets surfaceCreated finish a start that was asked for before the surface
 * existed.
 */
package com.quasavex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import com.quasavex.CDCamera.CDPosition;
import com.quasavex.internal.Debug;
import com.quasavex.utils.PrefUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.quasavex.internal.Debug.debug;
import static com.quasavex.internal.Debug.error;
import static com.quasavex.internal.Debug.info;
import static com.quasavex.internal.Debug.verbose;
import static com.quasavex.internal.Debug.warn;

class CDCamera1 implements CameraControl, Camera.PreviewCallback
{
    /**
     * Log tag for camera control messages; CPL tags the messages logged by the preview view.
     */
    private static final String CDL = "CDL.Camera1";
    private static final String CPL = "CDL.CameraPreview";

    /**
     * Guards every multi-step use of camera that can race with another thread: frame processing,
     * preview start and stop, release, opening by position and focus-mode changes.
     */
    private final Object cameraLock = new Object();
    /**
     * Set by startCameraPreview and cleared by stopCameraPreview; restartPreview checks it so a
     * start asked for before the surface existed is finished in surfaceCreated.
     */
    private boolean previewRequested = false;       // We are currently trying to start a preview
    /**
     * Set only after camera.startPreview returns and cleared at the top of stopCameraPreview;
     * startAutoFocus will not run autofocus while it is false.
     */
    private boolean previewStarted = false;         // Is preview actually started?
    /**
     * Holds the negated translation from onMeasure, so a preview shifted 118 px to the left stores
     * 118 here.
     */
    private int offsetX = 0;                        // X offset of preview on container
    private int offsetY = 0;                        // Y offset of preview on container
    /**
     * Shared state object: this class reads the requested settings from it and writes back the
     * open camera, surface holder, preview size and current position.
     */
    private CDCamera cdCamera;
    /**
     * Created on the first startCameraPreview and kept for the life of this object; its
     * SurfaceHolder callbacks drive preview start and stop.
     */
    private CameraPreview preview;
    /**
     * Null while no camera is open. openCameraSynchronous or openCameraById sets it, and
     * releaseCameraSynchronous clears it under cameraLock.
     */
    private Camera camera;
    private RelativeLayout previewContainer;
    /**
     * Index passed to Camera.open; getImageRotation reads this camera's facing and sensor
     * orientation through it.
     */
    private int cameraIndex;

    /**
     * Only its length is used here, as a record of the current width*height so allocateBuffers
     * knows when to replace grayBuffer.
     */
    private byte[] frameBuffer;
    /**
     * Direct buffer that holds the luma plane of the last frame copied; it is handed to
     * decodeFrame, so it is replaced only when the frame size changes.
     */
    private ByteBuffer grayBuffer;
    /**
     * Supported focus and flash modes, cached when a camera is opened and reset to null by
     * setPosition so the next query reopens and redetects them.
     */
    private List<String> focusModes = null;
    private List<String> flashModes;
    /**
     * True from a successful camera.autoFocus call until its callback fires or the preview is
     * stopped; stopCameraPreview cancels autofocus only when it is set.
     */
    private boolean autoFocusing = false;

    /**
     * Registers this instance as cdCamera.cameraControl, so calls made through
     * cdCamera.cameraControl, such as those in onMeasure and setFocus, reach this object.
     */
    public CDCamera1(CDCamera camera) {
        cdCamera = camera;
        cdCamera.cameraControl = this;
    }

    /**
     * Starts one focus cycle when run. It is posted with a delay by the autofocus callback, and
     * processFrame runs it directly on the frame thread.
     */
    private Runnable autoFocusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            debug(CDL, "doAutoFocus.run()");
            startAutoFocus();
        }
    };

    /**
     * Runs when a camera.autoFocus cycle ends, whether or not focus succeeded.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Cleared before the next cycle is scheduled so stopCameraPreview does not cancel a
            // cycle that has already finished.
            autoFocusing = false;
            debug(CDL, "onAutoFocus(success " + success + ")");
            if (cdCamera.triggeredAutoFocus) {
                // In triggered mode each completed focus cycle schedules the next one after
                // autoFocusInterval. Focus keeps cycling until the preview stops or focus is no
                // longer in auto mode.
                CDDecoder.shared.runInBackgroundDelayed(autoFocusRunnable, cdCamera.autoFocusInterval);
            }
        }
    };

    /**
     * Fixed exposure time has no Camera1 form here: setting does nothing, the time reads as 0 and
     * the range as null.
     */
    @Override
    public void setFixedExposureTime() {}

    @Override
    public long getFixedExposureTime() {
        return 0;
    }

    @Override
    public long[] getFixedExposureTimeRange() {
        return null;
    }


    /**
     * Combines display rotation with the sensor mounting angle. A back camera mounted at 90 with
     * the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front camera at 270 with the
     * display at ROTATION_0 gives 270, which the mirror step turns into (360 - 270) % 360 = 90.
     */
    @Override
    public int getImageRotation() {
        int degrees = 0;
        WindowManager windowManager =  (WindowManager) PrefUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the result is 0 and the camera info is never read.
        if (windowManager == null) return degrees;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Reads the facing and orientation of the camera opened last, through cameraIndex; before
        // any open it is index 0.
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        debug(CDL, "Camera rotation " + info.orientation);
        debug(CDL, "Display rotation " + degrees);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Stops the preview on this thread or on the decoder's background runner, depending on
     * synchronous.
     */
    @Override
    public void stopCameraPreview(boolean synchronous) {
        debug(CDL, "stopCameraPreview(synchronous " + synchronous + ")");

        // Cleared even when the preview is already stopped, which cancels a start that is still
        // waiting for surfaceCreated.
        previewRequested = false;

        if ((camera == null) || !previewStarted) {
            debug(CDL, "stopCameraPreview(): Preview is already stopped");
            return;
        }

        // Cleared before the stop runs, so in the asynchronous case startAutoFocus and
        // startCameraPreview already see the preview as stopped while the task is queued.
        previewStarted = false;
        // Cancelled only when a cycle is in progress; the callback of a cancelled cycle will not
        // reschedule because previewStarted is already false.
        if (autoFocusing) {
            camera.cancelAutoFocus();   // Stop auto focus
            debug(CDL, "cancelled auto focus");
        }
        try {
            if (synchronous) {
                stopCameraPreviewSynchronous();
            } else {
                CDDecoder.shared.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        stopCameraPreviewSynchronous();
                    }
                });
            }
        }
        catch (Exception e) {
            error(CDL, "Error in stopCameraPreview(): " + e.getMessage());
        }
    }

    /**
     * SurfaceView that shows the camera image. It is sized in onMeasure to cover its container at
     * the camera's aspect ratio, and its surface lifecycle starts and stops the preview.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Publishes its SurfaceHolder through cdCamera.holder; startCameraPreview passes that
         * holder to setPreviewDisplay once surfaceCreated has been called.
         */
        private CameraPreview(Context context) {
            super(context);

            Debug.debug(CPL, "CameraPreview(Context)");

            cdCamera.holder = getHolder();
            cdCamera.holder.addCallback(this);
            cdCamera.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Starts the preview only when one was requested and is not running, so a surface that
         * appears without a request starts nothing.
         */
        private void restartPreview() {
            if (previewRequested && !previewStarted) {
                startCameraPreview();
            }
        }

        /**
         * Grows the view beyond its parent so the camera image fills it with no letterbox, then
         * centres the overflow with a translation. getPreviewSize may open the camera, and a null
         * size leaves the default measurement in place.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {

            Debug.debug(CPL, "onMeasure()");

            // Obtain the default size of this view
            super.onMeasure(widthSpec, heightSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            Debug.debug(CPL, "onMeasure(): super-measured size: " + width + " x " + height);

            Size cameraImageSize = CDCamera1.this.cdCamera.cameraControl.getPreviewSize();
            if (cameraImageSize == null) return;
            {
                // Camera1 image size is for camera imager but may be rotated depending on the current display orientation
                int cameraImageWidth = cameraImageSize.getWidth();
                int cameraImageHeight = cameraImageSize.getHeight();
                int rotation = getImageRotation();
                // Camera1 sizes are given in sensor orientation, so at 90 or 270 degrees the width
                // and height are swapped to match the screen.
                if ((rotation == 90) || (rotation == 270)) {
                    // This compensate for image rotation, but not image dimention offset enough
                    int temp = cameraImageWidth;
                    cameraImageWidth = cameraImageHeight;
                    cameraImageHeight = temp;
                }

                // Reverse width and height for referring device orientation
                Debug.debug(CPL, "onMeasure(): camera image size: " + cameraImageWidth + " x " + cameraImageHeight);

                // Size the preview to fill the window
                int finalWidth = width;
                int finalHeight = height;
                // Compares aspect ratios by cross-multiplying to avoid division. A view of 1080 x
                // 2340 with a rotated image of 1080 x 1920 gives 2073600 < 2527200, so the width
                // becomes 2340 * 1080 / 1920 = 1316 and the height stays 2340.
                if (finalWidth * cameraImageHeight < finalHeight *cameraImageWidth) {
                    // Scale view width
                    finalWidth = finalHeight * cameraImageWidth / cameraImageHeight;
                } else {
                    // Scale view height
                    finalHeight = finalWidth * cameraImageHeight / cameraImageWidth;
                }
                setMeasuredDimension(finalWidth, finalHeight);
                Debug.debug(CPL, "onMeasure: window final size: " + finalWidth + " x " + finalHeight);
                // Centres the larger view: in the example (1080 - 1316) * 0.5 = -118, so the view
                // is moved 118 px left and 118 px is cropped on each side.
                float offsetX = (width - finalWidth) * 0.5f;
                float offsetY = (height - finalHeight) * 0.5f;
                // The fields store the offset with its sign flipped, so in the example offsetX
                // becomes 118.
                CDCamera1.this.offsetX = (int) -offsetX;
                CDCamera1.this.offsetY = (int) -offsetY;
                Debug.debug(CPL, String.format(Locale.getDefault(), "onMeasure: offset %f %f", offsetX, offsetY));
                setTranslationX(offsetX);
                setTranslationY(offsetY);
            }
        }

        /**
         * Reapplies the display orientation whenever the surface changes; with no open camera the
         * call throws and only a log line results.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Debug.debug(CPL, "surfaceChanged(" + w + ", " + h + ")");

            int degrees = getImageRotation();
            try {
                camera.setDisplayOrientation(degrees);
            } catch (Exception e) {
                error(CPL, "setDisplayOrientation() is called on a null Camera1 object");
            }
        }

        /**
         * Records that the surface exists, which startCameraPreview needs before it calls
         * setPreviewDisplay and startPreview.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, now tell the camera where to draw the preview.
            Debug.debug(CPL, "surfaceCreated()");
            cdCamera.surfaceCreated = true;
            restartPreview();
        }

        /**
         * Because stopCameraPreview clears previewRequested, a later surfaceCreated does not
         * restart the preview unless startCameraPreview is called again.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Make sure not to access camera after this point.
            Debug.debug(CPL, "surfaceDestroyed");
            cdCamera.surfaceCreated = false;
            stopCameraPreview(cdCamera.stopSynchronously);
        }
    }

    /**
     * Returns true when a camera is open, opening one for cdCamera.position if needed. The open
     * always runs on the decoder's background thread: run directly when already there, otherwise
     * posted there while the caller waits up to 5 s.
     */
    @Override
    public synchronized boolean openCamera() {
        debug(CDL, "openCamera()");

        // Waits up to 5 s for any pending release to finish; on timeout it only logs and goes on.
        if (!cdCamera.cameraReleased.block(5000)) {
            error(CDL, "openCamera(): Timeout waiting for camera to close!");
        }

        // An already open camera is kept, even if it faces a different way than cdCamera.position.
        if (camera != null) {
            return true;
        }

        // Posting to the background thread from that same thread and then waiting would wait for a
        // task that cannot run yet, so the open runs inline instead.
        if (Thread.currentThread() == CDDecoder.shared.backgroundThread) {
            warn(CDL, "openCamera() called on background thread!");
            return openCameraSynchronous();
        } else {
            // The one-element array carries the task's result out of the anonymous Runnable, and
            // the latch lets this thread wait for it.
            final CountDownLatch latch = new CountDownLatch(1);
            final boolean[] result = new boolean[1];
            CDDecoder.shared.runInBackground(new Runnable() {
                @Override
                public void run() {
                    result[0] = openCameraSynchronous();
                    latch.countDown();
                }
            });
            debug(CDL, "Waiting for camera to open...");
            try {
                // A timed-out await is not told apart from a finished one. The result is then
                // whatever the task has stored so far, false if it has not finished, and camera
                // must also be non-null.
                latch.await(5000, TimeUnit.MILLISECONDS);
                return result[0] && (camera != null);
            } catch (InterruptedException e) {
                error(CDL, "Timeout waiting for camera to open");
                return  false;
            }
        }
    }



    @Override
    public List<String> getConnectedCameras() {
        int numCameras = Camera.getNumberOfCameras();
        String [] cameraIds = new String[numCameras];
        for (int index = 0; index < numCameras; index++) {
            // Ids are the indices that openCameraById takes: three cameras give "0", "1", "2".
            cameraIds[index] = String.valueOf(index);
        }
        return Arrays.asList(cameraIds);
    }


    /**
     * Switches to the camera at a given index. Unlike openCameraSynchronous, it opens and
     * configures on the calling thread without cameraLock, then starts the preview.
     */
    @Override
    public void openCameraById(final int id) {
        // The current camera is stopped and released synchronously first, so it is closed before
        // Camera.open is called for the new id.
        stopCameraPreview(true);
        releaseCamera(true);

        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // cdCamera.position follows the new camera's facing, so a later reopen by position picks a
        // camera facing the same way.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (cdCamera.position != CDPosition.back)
                cdCamera.position = CDPosition.back;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (cdCamera.position != CDPosition.front)
                cdCamera.position = CDPosition.front;
        }


        debug(CDL, "mCamera = Camera.open(" + id + ")");
        try {
            // Without the CAMERA permission the SecurityException is thrown here and ends up in
            // the catch below, leaving no camera open.
            if (ActivityCompat.checkSelfPermission(PrefUtil.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Requires camera permission to be granted.");
            }
            camera = Camera.open(id);
            if (camera == null) {
                error(CDL, "Could not open camera!");
                return;
            }

            cameraIndex = id;
            cdCamera.activeCamera = camera;

            Camera.Parameters parameters = camera.getParameters();
            flashModes = parameters.getSupportedFlashModes();
            focusModes = parameters.getSupportedFocusModes();
            // On devices that keep the preview callback it is attached once per open; otherwise
            // start and stop of the preview attach and detach it.
            if (CDDevice.keepsPreviewCallback()) {
                debug(CDL, "mCamera.setPreviewCallback(this)");
                camera.setPreviewCallback(this);
            }
            // Applies the stored resolution to the new camera and updates cdCamera's preview size.
            setDecoderResolution(cdCamera.resolution);                 // img size will change base on the resolution
            // Posted to the main thread so the preview view is measured again with the new preview
            // size through onMeasure.
            CDDecoder.shared.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    debug(CDL, "getCameraPreview().requestLayout();");
                    startCameraPreview().requestLayout();
                }
            });
            setCenterFocus();
            setCenterMetering();
            // Devices reported by CDDevice.isGalaxy get the vendor parameter set, which turns
            // electronic stabilization off; every other device gets electronic stabilization on.
            if (CDDevice.isGalaxy()) {
                setGalaxyParameters();
            } else {
                setEIS(true);
            }
            // The camera is already set, so openCamera only waits for cameraReleased and returns
            // true before the preview is started.
            openCamera();
            startCameraPreview();
        }
        catch (Exception e) {
            error(CDL, "Error at setting camera: " + id + " \nException: " + e.getMessage());
        }
    }

    @Override
    public CDPosition getPosition() {
        return cdCamera.position;
    }

    /**
     * Verifies existence of camera for position
     * @param position
     * @return true if available false otherwise
     */
    public boolean hasCamera(CDPosition position) {
        // Returns true when any camera faces the requested way; only the back and front facings
        // are matched.
        int numCameras = Camera.getNumberOfCameras();
        for (int index = 0; index < numCameras; index++) {
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && position == CDPosition.back)
                return true;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && position == CDPosition.front)
                return true;
        }
        return false;
    }

    /**
     * Moves to a camera facing another way. An open camera is stopped and released, and after the
     * new one opens the preview and decoding are restarted only if they were running. With no
     * camera open, only the stored position changes and the next openCamera uses it.
     */
    @Override
    public void setPosition(final CDPosition position) {
        // Check if the device has the requested camera position
        if (!hasCamera(position)) {
            System.out.println(position + " position not supported");
            return;
        }

        // Return if requested position is already set
        if (cdCamera.position == position) {
            cdCamera.position = position;
            return;
        }

        CDDecoder decoder = CDDecoder.shared;
        boolean isStarted = decoder.getDecoding();
        // The state is captured before stopping, since stopCameraPreview clears both preview flags
        // and the decoder is switched off.
        boolean isCameraStarted = previewRequested || previewStarted;
        boolean isPreviouslyOpened = camera != null;

        // Decoding stops before the camera goes so no frame is decoded from a camera being
        // released.
        if (isPreviouslyOpened) {
            // Stop decoder
            decoder.setDecoding(false);

            // Stop and release current camera
            stopCameraPreview(true);
            releaseCamera(true);
        }

        // Change the camera position
        cdCamera.position = position;

        // Reset supported modes, so getFocusModes and getFlashModes are redetected
        flashModes = null;
        focusModes = null;

        // Open the new camera and restart if previously running
        if (isPreviouslyOpened && openCamera()) {
            // Start camera preview then decoder
            if (isCameraStarted)
                startCameraPreview();
            if (isStarted)
                decoder.setDecoding(true);
        }
    }

    /**
     * Verifies existence of torch flash mode
     * @return true if supported or false otherwise
     */
    @Override
    public boolean hasTorch () {
        debug(CDL, "hasTorch()");
        // The flash modes are read when a camera is opened, so a missing cache is filled by
        // opening one.
        if (flashModes == null) {
            if (!openCamera()) {
                return false;
            }

            // Camera.Parameters.getSupportedFlashModes returns null when the camera has no flash,
            // so an open camera can still leave the cache empty.
            if (flashModes == null) {
                return false;
            }
        }

        try {
            for (String s : flashModes) {
                if (s.equals(Camera.Parameters.FLASH_MODE_TORCH))
                    return true;
            }
        }
        catch (RuntimeException e) {
            debug(CDL, "Error in retreiving supported flash modes");
        }

        return false;
    }

    /**
     * retrieves current focus setting.
     * @return focus object
     */
    @Override
    public CDCamera.CDFocus getFocus() {
        return cdCamera.focus;
    }

    @Override
    public CDCamera.CDTorch getTorch() {
        return cdCamera.torch;
    }

    /**
     * Focus distance has no Camera1 form here: setting logs an error, the range is an empty array
     * and no distance is valid.
     */
    @Override
    public void setFocusDistance(float distance) {
        error(CDL, "Since using Camera1, Could not set fixed focus range to " + distance);
    }

    @Override
    public float[] getFocusDistanceRange() {
        error(CDL, "Since using Camera1, Could not support fixed focus range");
        return new float[0];
    }

    @Override
    public boolean isFocusDistanceValid(float distance) {
        error(CDL, "Since using Camera1, Could not support fixed focus range: " + distance);
        return false;
    }

    /**
     * Writes cdCamera.sensitivityBoost to the camera's "iso" parameter; a camera that refuses it,
     * or no open camera, only gives a log line.
     */
    @Override
    public void setSensitivityBoost() {
        /* setParameters may throw exceptions */
        try {
            Camera.Parameters p = camera.getParameters();
            p.set("iso", cdCamera.sensitivityBoost);
            camera.setParameters(p);
        } catch (Exception e) {
            error(CDL, "Error in setting Sensitivity Boost(ISO): " + e.getMessage());

        }

    }

    /**
     * Splits the camera's "iso-values" parameter on commas, so "auto,100,200" gives three entries.
     * A missing or empty value gives an empty list, and a failure to read it gives null.
     */
    @Override
    public ArrayList<String> getSensitivityValues() {
        String items;
        try {
            items = camera.getParameters().get("iso-values");
        } catch (Exception e) {
            error(CDL, "Error in retrieving ISO values: " + e.getMessage());

            return null;
        }
        if(items == null || items.equals("")){
            return new ArrayList<>();
        }

        String[] stringArray = items.split(",");
        ArrayList<String> listItems = new ArrayList<>();

        for(String str: stringArray){
            listItems.add(str);
        }
        return listItems;
    }

    /**
     * Returns the camera's current "iso" parameter, or the initial value when reading it throws.
     */
    @Override
    public String getSensitivityBoostValue() {
        String iso = "";
        try {
            iso = camera.getParameters().get("iso");
        } catch (Exception e) {
            error(CDL, "Error in getSensitivityBoostValue: " + e.getMessage());
        }
        return iso;

    }


    /**
     * Verifies that a given focus mode is supported.
     * @param focus
     * @return true if yes or false if not supported.
     */
    @Override
    public boolean isFocusSupported (CDCamera.CDFocus focus) {
        // Auto counts as supported when any of continuous-picture, continuous-video or plain auto
        // focus is available. Fixed needs FOCUS_MODE_FIXED, and any other value is unsupported.
        // Each check may open the camera to fill focusModes.
        if (focus == CDCamera.CDFocus.auto)   // Expected continuous
        {
            if (hasFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                return true;
            if (hasFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                return true;
            if (hasFocusMode(Camera.Parameters.FOCUS_MODE_AUTO))
                return true;
        }
        else if (focus == CDCamera.CDFocus.fixed)
        {
            if (hasFocusMode(Camera.Parameters.FOCUS_MODE_FIXED))
                return true;
        }

        return false;
    }

    /**
     * Sets the focus setting
     * @param focus focus object
     * @return true if the mode was set, false otherwise.
     */
    @Override
    public boolean setFocus(final CDCamera.CDFocus focus) {
        debug(CDL, "cameraV1 setFocus(" + focus + ")");

        // Goes through cdCamera.cameraControl, which the constructor set to this object, so a
        // camera is opened if none is.
        if (!cdCamera.cameraControl.openCamera()) return false;

        try {
            // In triggered mode the camera is always put in FOCUS_MODE_AUTO, whatever focus was
            // asked for; the requested value is only recorded, and the method returns true without
            // checking setFocusMode's result.
            if (cdCamera.triggeredAutoFocus) {
                // Auto mode
                debug(CDL, "setFocusMode(FOCUS_MODE_AUTO)");
                setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                cdCamera.focus = focus;
                return true;
            }
            else {
                switch (focus) {
                    // Fixed focus is not applied: the method returns false and cdCamera.focus
                    // keeps its old value.
                    case fixed:
                        break;
                    // Continuous-picture is tried before continuous-video. Plain auto mode is not
                    // tried on this path, so a camera with only FOCUS_MODE_AUTO gets false here.
                    case auto:
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            debug(CDL, "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                            if (setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                cdCamera.focus = focus;
                                return true;
                            }
                        }
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            debug(CDL, "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                            if (setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                cdCamera.focus = focus;
                                return true;
                            }
                        }
                        break;
                }
            }
        }
        catch (Exception e) {
            error(CDL, "setFocus: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Applies a zoom factor such as 1.5 by picking a zoom index from the camera's ratio table.
     * Factors outside the range from getZoomRatios are refused with a log line, and a null range
     * ends in the catch.
     */
    @Override
    public void setZoom(float zoom) {
        try {
            float zoomRatios[] = getZoomRatios();
            if((zoom > zoomRatios[1]) || (zoom < zoomRatios[0])) {
                error(CDL, "Passed zoom value in setZoom is not in the supported range");
                return;
            }

            Camera.Parameters p = camera.getParameters();
            // Camera1 zoom ratios are in hundredths, so a factor of 1.5 becomes 150.
            int zoomNew = (int) (zoom * 100);
            // The requested zoom is stored before it is applied. startCameraPreview and
            // startCamera re-apply it on every start even if this attempt fails.
            cdCamera.zoom = zoom;

            List<Integer> zoomRatioList = p.getZoomRatios();
            float[] zoomRatioValues = new float[zoomRatioList.size()];
            for (int i = 0; i < zoomRatioList.size(); i++){
                zoomRatioValues[i] = zoomRatioList.get(i);
            }

            // Searches the ascending ratio table for an exact match. For ratios 100, 120, 140, 160
            // and a request of 150 there is none and binarySearch returns -4.
            int indexZoomVal = Arrays.binarySearch(zoomRatioValues, zoomNew);
            if(indexZoomVal < 0){
                // Turns a miss into its insertion point: -4 becomes 3, the index of 160, so the
                // next larger ratio is used.
                indexZoomVal = Math.abs(indexZoomVal) - 1;
            }

            // An insertion point past the maximum zoom index leaves the zoom unchanged.
            if(indexZoomVal > p.getMaxZoom() || indexZoomVal < 0){
                return;
            }

            p.setZoom(indexZoomVal);
            camera.setParameters(p);
        } catch (Exception e) {
            error(CDL, "Error in setting Camera Zoom: " + e.getMessage());
        }
    }

    /**
     * Returns the last requested factor, which can differ from the ratio the camera actually
     * applied.
     */
    @Override
    public float getZoom() {
        return cdCamera.zoom;
    }

    @Override
    public float[] getZoomRatios() {
        try {
            Camera.Parameters p = camera.getParameters();
            List<Integer> zoomRatioList = p.getZoomRatios();
            // Returns the first and last entries of the ratio table as factors; a table of 100
            // through 400 gives 1.0 and 4.0.
            return new float[]{zoomRatioList.get(0)/100.0f, zoomRatioList.get(zoomRatioList.size() -1)/100.0f};
        } catch (Exception e) {
            error(CDL, "Error in retrieving Zoom Ratios: " + e.getMessage());
            return null;
        }
    }



    @Override
    public CDCamera.CDResolution getResolution() {
        return cdCamera.resolution;
    }

    /**
     * Stores the resolution, and with a camera open sets the supported preview size closest to it,
     * then sets the picture size to match.
     */
    @Override
    public void setDecoderResolution(CDCamera.CDResolution resolution) {
        debug(CDL, "setDecoderResolution(" + resolution + ")");

        // Stored before the null check so a camera opened later picks it up, since both open paths
        // call this method again.
        cdCamera.resolution = resolution;
        if (camera == null) return;
        try {
            Size size = CDUtilities.resolutionToSize(resolution);       // Get requested size
            Size bestSize = CDUtilities.closestPreviewSize(camera, size.getWidth(), size.getHeight());
            // With no close match, cdCamera gets the requested size but the camera keeps its
            // current preview size.
            if (bestSize == null) {
                debug(CDL, "Could not retreive best size in setDecoderResolution");
                cdCamera.previewHeight = size.getHeight();
                cdCamera.previewWidth = size.getWidth();
                return;
            }
            cdCamera.previewWidth = bestSize.getWidth();         // img size will change base on the resolution
            cdCamera.previewHeight = bestSize.getHeight();


            Camera.Parameters p = camera.getParameters();
            debug(CDL, "p.setPreviewSize(" + bestSize.getWidth() + ", " + bestSize.getHeight() + ")");
            p.setPreviewSize(bestSize.getWidth(), bestSize.getHeight());
            cdCamera.previewSize = bestSize;
            // The preview size is committed in its own setParameters call, so a failure while
            // setting the picture size below does not undo it.
            camera.setParameters(p);              // setParameters may throw exceptions

            // Try to make a picture match the preview size for more convenient processing
            try {
                p.setPictureSize(bestSize.getWidth(), bestSize.getHeight());
                camera.setParameters(p);
            } catch (Exception e) {
                error(CDL, "Could not set picture size to match preview size: " + e.getMessage());
            }
        } catch (Exception e) {
            error(CDL, "setDecoderResolution(" + resolution + "):" + e.getMessage());
        }
    }

    /**
     * Applies a focus mode under cameraLock and returns true if the camera accepted it.
     * startAutoFocus then starts a cycle only for auto mode with the preview running, so
     * continuous modes just set the mode.
     */
    private boolean setFocusMode(final String mode) {
        try {
            synchronized (cameraLock) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(mode);
                camera.setParameters(parameters);
                startAutoFocus();
                return true;
            }
        } catch (Exception e) {
            error(CDL, "Error in setFocusMode(" + mode + "): " + e.getMessage());
        }
        return false;
    }

    /**
     * Turns video stabilization on or off when the camera reports support; any error is logged and
     * the parameters stay as they were.
     */
    private void setEIS (boolean enable) {
            /* SetVideoStabilization may throw exceptions */
        try {
            Camera.Parameters p = camera.getParameters();
            if (p.isVideoStabilizationSupported())
                p.setVideoStabilization(enable);
            camera.setParameters(p);
        } catch (Exception e) {
            error(CDL, "Error in setEIS(" + enable + "): " + e.getMessage());
        }
    }

    /**
     * Sets the vendor "ois" parameter only when "ois-supported" reads "true"; any exception,
     * including a missing key, is logged and ends the method.
     */
    private void setOIS (boolean enable) {

        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.get("ois-supported").equals("true")) {

                if (enable) {
                    parameters.set("ois", "still");
                } else {
                    parameters.set("ois", 0);
                }
            }

            camera.setParameters(parameters);
        } catch (Exception e) {
            error(CDL, "Error in setOIS(" + enable + "): " + e.getMessage());

        }
    }

    /**
     * Sets the vendor "zsl" parameter on or off only when the camera lists "zsl-values"; otherwise
     * the parameters are written back unchanged.
     */
    private void setZSL (boolean enable) {
        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.get("zsl-values") != null) {
                if (enable) {
                    parameters.set("zsl", "on");
                } else {
                    parameters.set("zsl", "off");
                }
            }

            camera.setParameters(parameters);
        } catch (Exception e) {
            error(CDL, "Error in setZSL(" + enable + "): " + e.getMessage());

        }

    }
    /**
     * Checks the cached focus modes, first opening a camera to fill the cache when it is empty;
     * any exception counts as not supported.
     */
    private boolean hasFocusMode (String mode) {
        try {
            if (focusModes == null) {
                if (!openCamera()) {
                    return false;
                }
            }

            for (String s : focusModes) {
                if (s.equals(mode))
                    return true;
            }
        }
        catch (Exception e) {
            error(CDL, "Error in hasFocusMode(" + mode + "): " + e.getMessage());
        }

        return false;
    }

    /**
     * PreviewView scale types apply only to the CameraX path: the getter logs and returns null and
     * the setter only logs.
     */
    @Override
    public PreviewView.ScaleType getScaleType () {
        Log.w("getScaleType()", "Scaling can only be used with cameraX api");
        return null;
    }

    @Override
    public void setScaleType (PreviewView.ScaleType type) {
        Log.w("setScaleType()", "Scaling can only be used with cameraX api");
    }



    /**
     * Switches the flash between torch and off. With no camera open, nothing is stored or applied;
     * any other torch value is stored but leaves the flash mode as it was.
     */
    @Override
    public void setTorch(CDCamera.CDTorch torch) {
        debug(CDL, "setTorch(" + torch + ")");
        if (camera == null) { return; }
        try {
            Camera.Parameters p = camera.getParameters();
            // Stored before setParameters, so the value is reapplied on the next preview start
            // even if this attempt fails.
            cdCamera.torch = torch;
            switch (torch) {
                case on:
                    verbose(CDL, "parameters.setFlashMode(FLASH_MODE_TORCH)");
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
                case off:
                    verbose(CDL, "parameters.setFlashMode(FLASH_MODE_OFF)");
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
            }

            camera.setParameters(p);       // setParameters may throw exceptions
        }
        catch (RuntimeException e) {
            error(CDL, "Could not set flash mode to " + torch + ":" + e.getMessage());
        }
    }

    /**
     * Stops or starts frame delivery for decoding. On devices that keep the preview callback, only
     * the preview is stopped or started and videoCapturing is left alone.
     */
    @Override
    public void setVideoCapturing (boolean videoCapture) {
        // Stopping is asynchronous; the callback is detached and decoding switched off right away,
        // before the queued stop runs.
        if (!videoCapture) {
            stopCameraPreview(false);
            if (!CDDevice.keepsPreviewCallback()) {
                debug(CDL, "setVideoCapturing - mCamera.setPreviewCallback(null)");
                if (camera != null)
                    camera.setPreviewCallback(null);
                cdCamera.videoCapturing = false;
                CDDecoder.shared.setDecoding(false);
            }
        }

        // startCamera opens the camera and applies settings, then startCameraPreview attaches the
        // display and starts frames.
        if (videoCapture) {
            startCamera();
            startCameraPreview();

            if (!CDDevice.keepsPreviewCallback()) {
                debug(CDL, "setVideoCapturing - mCamera.setPreviewCallback(null)");
                if (camera != null)
                    camera.setPreviewCallback(this);
                cdCamera.videoCapturing = true;
            }
        }
    }

    /**
     * Releases the camera on this thread or the background thread. cameraReleased is closed while
     * a release is in progress and open otherwise.
     */
    @Override
    public void releaseCamera(boolean synchronous){
        debug(CDL, "releaseCamera(synchronous " + synchronous + ")");
        // With no camera there is nothing to release; the condition is opened so waiters in
        // openCamera are not held.
        if (camera == null) {
            debug(CDL, "releaseCamera(): camera already closed");
            cdCamera.cameraReleased.open();
            return;
        }

        // A 1 ms wait is used as a test: if the condition is still closed, another release is in
        // progress and this call returns without queuing a second one.
        if (!cdCamera.cameraReleased.block(1)) {
            // Already closing
            debug(CDL, "releaseCamera(): releaseCamera() already pending");
            return;
        }

        // The condition is closed before the release is run or posted. Any openCamera that starts
        // in between therefore waits for the release to finish.
        cdCamera.cameraReleased.close();
        if (synchronous) {
            releaseCameraSynchronous();
        } else {
            CDDecoder.shared.runInBackground(new Runnable() {
                @Override
                public void run() {
                    releaseCameraSynchronous();
                }
            });
        }
    }

    /**
     * With awbEnable the given mode is applied and stored; without it only the enabled flag is
     * cleared and the camera keeps its current white balance.
     */
    public void setWhiteBalance(boolean awbEnable, String wbColorMode) {
        try {
            Camera.Parameters p = camera.getParameters();
            if (p != null) {
                if(awbEnable){
                    p.setWhiteBalance(wbColorMode);
                    camera.setParameters(p);
                    cdCamera.whiteBalanceEnabled = true;
                    cdCamera.whiteBalanceMode = wbColorMode;
                }else{
                    cdCamera.whiteBalanceEnabled = false;
                }
            }
        } catch (Exception e) {
            error(CDL, "Could not set White Balance mode to " + wbColorMode + ":" + e.getMessage());
        }
    }

    /**
     * retrieves supported range of exposure compensation values.
     * @return range of exposure compensation values or null if it could not be retrieved.
     */
    @Override
    public int [] getExposureCompensationRange() {
        // Returns minimum then maximum exposure compensation index, or null when the camera cannot
        // be read.
        int[] range;
        try {
            range = new int[2];
            Camera.Parameters p = camera.getParameters();
            int max = p.getMaxExposureCompensation();
            int min = p.getMinExposureCompensation();
            range[0] = min; range[1] = max;

        } catch (Exception e) {
            error(CDL, "Error in getExposureCompensationRange(): " + e.getMessage());
            return null;
        }
        return range;
    }


    /**
     * retrieves the camera preview associated with this camera
     * @return preview view
     */
    @Override
    public View getPreviewView () {
        // Creates the container on first use through startCameraPreview, which also sets
        // previewRequested, so asking for the view also asks for a preview.
        if (previewContainer == null)
        {
            previewContainer = (RelativeLayout) startCameraPreview();
        }
        return previewContainer;
    }

    /**
     * Stops the preview and releases the camera on the calling thread.
     */
    void releaseCameraSynchronous() {
        // The preview is stopped before the release; the flags previewStarted and previewRequested
        // are not touched here.
        debug(CDL, "releaseCameraSynchronous()");
        try {
            stopCameraPreviewSynchronous();

            synchronized(cameraLock) {
                if (camera == null) {
                    debug(CDL, "releaseCamera(): camera already closed");
                    cdCamera.cameraReleased.open();
                    return;
                }

                // Closed again under the lock in case this method was called directly rather than
                // through releaseCamera.
                cdCamera.cameraReleased.close();
                if (CDDevice.keepsPreviewCallback()) {
                    debug(CDL, "mCamera.setPreviewCallback(null)");
                    camera.setPreviewCallback(null);
                }
                debug(CDL, "mCamera.release()");
                camera.release();
                camera = null;
                cdCamera.activeCamera = null;
                // The condition is reopened only after camera is nulled. Waiters in openCamera
                // then see the released state.
                cdCamera.cameraReleased.open();
            }
        }
        catch (Exception e) {
            error(CDL, "Error in releaseCameraSynchronous(): " + e.getMessage());
        }
    }

    /**
     * Opens the camera facing the requested position.
     * @return true if a camera is open
     */
    private boolean openCameraSynchronous(){

        debug(CDL, "openCameraSynchronous()");
        // Opens under cameraLock so frame processing and preview start cannot use a
        // half-configured camera.
        synchronized (cameraLock) {

            int nCameras = Camera.getNumberOfCameras();
            // Tries each camera in index order and stops at the first that opens. A camera whose
            // facing is neither back nor front is not skipped by the checks below.
            for (int index = 0; index < nCameras && camera == null; index++) {

                Camera.CameraInfo info =
                        new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                // Cameras facing the other way are skipped. Only the first camera matching
                // cdCamera.position that opens is kept.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cdCamera.position != CDPosition.back)
                    continue;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cdCamera.position != CDPosition.front)
                    continue;

                debug(CDL, "mCamera = Camera.open(" + index + ")");
                try {
                    // A missing CAMERA permission throws here, is caught below for this index, and
                    // the loop goes on to the next matching camera.
                    if (ActivityCompat.checkSelfPermission(PrefUtil.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("Requires camera permission to be granted.");
                    }
                    camera = Camera.open(index);
                    // A null result ends the search at once with false.
                    if (camera == null) {
                        error(CDL, "Could not open camera!");
                        return false;
                    }

                    cameraIndex = index;
                    cdCamera.activeCamera = camera;
                    Camera.Parameters parameters = camera.getParameters();
                    flashModes = parameters.getSupportedFlashModes();
                    focusModes = parameters.getSupportedFocusModes();
                    if (CDDevice.keepsPreviewCallback()) {
                        debug(CDL, "mCamera.setPreviewCallback(this)");
                        camera.setPreviewCallback(this);
                    }
                    // The configuration matches openCameraById: stored resolution, a relayout on
                    // the main thread, centre focus and metering areas, then the vendor or
                    // stabilization settings.
                    setDecoderResolution(cdCamera.resolution);                 // img size will change base on the resolution
                    CDDecoder.shared.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            debug(CDL, "getCameraPreview().requestLayout();");
                            startCameraPreview().requestLayout();
                        }
                    });
                    setCenterFocus();
                    setCenterMetering();
                    if (CDDevice.isGalaxy()) {
                        setGalaxyParameters();
                    } else {
                        setEIS(true);
                    }
                }
                catch (Exception e) {
                    // A failure on one camera is logged and the loop tries the next; camera may
                    // stay set if the failure came after Camera.open.
                    error(CDL, "Camera.open(): " + e.getMessage());
                }
            }
            if (camera != null) { return true; }
            else { return false; }
        }
    }

    /**
     * Puts one focus area over the centre of the frame, on cameras that accept any focus areas.
     */
    private void setCenterFocus(){
        List<Camera.Area> focusAreas = new ArrayList<>();

        // Camera1 area coordinates run from -1000 to 1000 on each axis, so -250 to 250 covers the
        // middle 500 of 2000, a quarter of the width and of the height.
        Rect centerFocusArea = new Rect(-250, -250, 250, 250);
        Camera.Area focusArea = new Camera.Area(centerFocusArea, 1);
        focusAreas.add(focusArea);

        try {
            Camera.Parameters p = camera.getParameters();
            if(p.getMaxNumFocusAreas() > 0)
                p.setFocusAreas(focusAreas);
            camera.setParameters(p);
        } catch (Exception e) {
            error(CDL, "Error in setCenterFocus(): " + e.getMessage());
        }

    }

    /**
     * Puts one metering area over the same centre rectangle as setCenterFocus, on cameras that
     * accept any metering areas.
     */
    private void setCenterMetering() {
        ArrayList<Camera.Area> meterAreas = new ArrayList<>();
        Rect centerMeterArea = new Rect(-250, -250, 250, 250);
        Camera.Area meterArea = new Camera.Area(centerMeterArea, 1);
        meterAreas.add(meterArea);
        try
        {
            Camera.Parameters p = camera.getParameters();
            if(p.getMaxNumMeteringAreas() > 0)
                p.setMeteringAreas(meterAreas);
            camera.setParameters(p);
        } catch(Exception e) {
            error(CDL, "Error in setCenterMetering(): " + e.getMessage());
        }
    }


    /**
     * Sets vendor parameters, each only when the camera lists values for it, writes them in one
     * setParameters call, then turns electronic stabilization off and optical stabilization on
     * unless CDDevice.isOisDisabled, and zero shutter lag on.
     */
    private void setGalaxyParameters()
    {
        try
        {
            Camera.Parameters p = camera.getParameters();
            if(p.get("phase-af-values") != null)
            {
                if(!p.get("phase-af").equals("on"))
                {
                    p.set("phase-af", "on");
                }
            }

            if((p.get("metering-values") != null && !p.get("metering-values").isEmpty())
                    || (p.get("auto-exposure-values") != null && !p.get("auto-exposure-values").isEmpty()))
            {
                if(!p.get("metering").equals("spot"))
                {
                    p.set("metering", "spot");
                }
            }

            if(p.get("denoise-values") != null && !p.get("denoise-values").isEmpty())
            {
                if(!p.get("denoise").equals("denoise-off"))
                {
                    p.set("denoise", "denoise-off");
                }
            }
            camera.setParameters(p);

            // Electronic stabilization is off in both branches; only the optical setting depends
            // on the device check.
            if(!CDDevice.isOisDisabled())
            {
                setEIS(false);
                setOIS(true);
            }
            else
            {
                setEIS(false);
                setOIS(false);
            }

            setZSL(true);
        }
        catch (Exception e)
        {
            error(CDL, "Error in setGalaxyParameters(): " + e.getMessage());
        }
    }

    /**
     * Starts one autofocus cycle only when a camera is open, its focus mode reads "auto" and the
     * preview is running; otherwise it logs and does nothing, which ends a triggered focus chain.
     */
    private void startAutoFocus()
    {
        debug(CDL, "startAutoFocus() mCamera=" + camera + " mFocusMode=" + cdCamera.focus + " mPreviewStarted=" + previewStarted);

        // Comparing from the literal side handles a null from getFocusModeValue when the
        // parameters cannot be read.
        if ((camera != null) && "auto".equals(getFocusModeValue()) && previewStarted) {
            try {
                debug(CDL, "mCamera.autoFocus(autoFocusCallback)");
                camera.autoFocus(autoFocusCallback);
                // Set only after autoFocus returns, so a call that throws leaves it false.
                autoFocusing = true;
            } catch (Exception e) {
                error(CDL, "mCamera.autoFocus(autoFocusCallback): " + e.getMessage());
            }
        } else {
            debug(CDL, "Skipping mCamera.autoFocus(autoFocusCallback)");
        }
    }

    /**
     * Stops frame delivery and the preview under cameraLock, so it cannot run between a frame's
     * null check and its use of camera.
     */
    private void stopCameraPreviewSynchronous()
    {
        debug(CDL, "stopCameraPreviewSynchronous()");

        try
        {
            synchronized(cameraLock)
            {
                if (camera == null)
                {
                    error(CDL, "stopCameraPreviewSynchronous(): mCamera is null!");
                    return;
                }

                // Detaching the callback mirrors startCameraPreview, which attaches it on these
                // devices; on devices that keep it, release detaches it instead.
                if(!CDDevice.keepsPreviewCallback())
                {
                    debug(CDL, "mCamera.setPreviewCallback(null)");
                    camera.setPreviewCallback(null);
                }
                debug(CDL, "mCamera.stopPreview()");
                camera.stopPreview();
                // Stopping the preview also ends any focus cycle, so the flag is cleared here.
                autoFocusing = false;
            }
        }
        catch(Exception e)
        {
            error(CDL, "Error in stopCameraPreviewSynchronous(): " + e.getMessage());
        }
    }

    /**
     * Returns the camera's current focus mode string, or null when the parameters cannot be read.
     */
    private String getFocusModeValue()
    {
        try
        {
            return camera.getParameters().getFocusMode();
        } catch (Exception e)
        {
            error(CDL, "Error in getFocusMode(): " + e.getMessage());
        }
        return null;
    }

    /**
     * Asks for a preview and returns its container. The display is attached and startPreview runs
     * only once the surface exists; before that, only the request is recorded and surfaceCreated
     * finishes the start.
     */
    @Override
    public View startCameraPreview()
    {
        debug(CDL, "startCameraPreview()");

        // Set first so that, if the surface does not exist yet, surfaceCreated will call this
        // method again.
        previewRequested = true;

        // Create a SurfaceView to host the preview
        if(preview == null)
        {
            // The view is created on the first call and added to a new container only when none
            // exists.
            preview = new CameraPreview(PrefUtil.getContext());
            if (previewContainer == null) {
                previewContainer = new RelativeLayout(PrefUtil.getContext());
                previewContainer.addView(preview, 0);
            }
        }

        // A running preview returns at once, so repeated calls do not restart it.
        if(previewStarted && (previewContainer != null))
        {
            debug(CDL, "startPreview() preview already started");
            return previewContainer;
        }

        try
        {
            synchronized(cameraLock)
            {
                debug(CDL, "mHolder " + cdCamera.holder);
                debug(CDL, "mSurfaceCreated " + cdCamera.surfaceCreated);

                // The Surface has been created, now tell the camera where to draw the preview.
                if((cdCamera.holder != null) && cdCamera.surfaceCreated)
                {
                    debug(CDL, "mCamera.setPreviewDisplay(mHolder)");
                    // The holder is attached only when its surface exists, as Camera1 needs a live
                    // surface to draw into.
                    camera.setPreviewDisplay(cdCamera.holder);
                }

                // Set sensor orientation so preview display is correct
                int degrees = getImageRotation();
                debug(CDL, "mCamera.setDisplayOrientation(" + degrees + ")");
                camera.setDisplayOrientation(degrees);
                info("Camera Running", "Camera1");
                // Reapplies the last requested zoom; any failure there is logged inside setZoom.
                setZoom(cdCamera.zoom);

                // startPreview is skipped without a surface, leaving previewStarted false and the
                // request pending for surfaceCreated.
                if (cdCamera.surfaceCreated) {
                    debug(CDL, "mCamera.startPreview()");
                    camera.startPreview();
                    previewStarted = true;
                    // Torch, focus, white balance and exposure are re-applied only after
                    // startPreview. setFocus starts autofocus, and autofocus runs only when
                    // previewStarted is true.
                    setTorch(cdCamera.torch);
                    setFocus(cdCamera.focus);
                    setWhiteBalance(cdCamera.whiteBalanceEnabled, cdCamera.whiteBalanceMode);
                    // Automatic exposure reads the value stored in preferences and clamps it to
                    // the camera's range: with a range of -12 to 12, a stored 20 becomes 12, -15
                    // becomes -12 and 5 stays 5.
                    if(!cdCamera.fixedExposureEnabled){
                        cdCamera.exposureCompensation = cdCamera.preferences.getInt("custom_exposure_comp_val", 0);
                        if(cdCamera.exposureCompensation >= getExposureCompensationRange()[1])
                            cdCamera.exposureCompensation = getExposureCompensationRange()[1];
                        else if(cdCamera.exposureCompensation <= getExposureCompensationRange()[0])
                            cdCamera.exposureCompensation = getExposureCompensationRange()[0];
                        applyExposureCompensation();
                    }
                }

                // Attaches the frame callback on devices that do not keep it across opens;
                // stopCameraPreviewSynchronous detaches it again.
                if(!CDDevice.keepsPreviewCallback())
                {
                    debug(CDL, "mCamera.setPreviewCallback(this)");
                    camera.setPreviewCallback(this);
                }
            }
        }
        catch (Exception e)
        {
            error(CDL, "startCameraPreview: " + e.getMessage());
        }

        return previewContainer;
    }

    /**
     * Opens the camera and applies orientation, zoom and, once the surface exists, the stored
     * torch, focus, white balance and exposure, without starting the preview. Autofocus started
     * here only runs if the preview is already running.
     */
    @Override
    public void startCamera() {
        debug(CDL, "startCamera()");

        if (!openCamera()) {
            error(CDL, "startCameraPreview(): could not start camera!");
            if (!openCamera()) {
                return;
            }
        }

        try
        {
            synchronized(cameraLock)
            {
                // Set sensor orientation so preview display is correct
                int degrees = getImageRotation();

                debug(CDL, "mCamera.setDisplayOrientation(" + degrees + ")");
                camera.setDisplayOrientation(degrees);
                info("Camera Running", "Camera1");
                setZoom(cdCamera.zoom);

                if (cdCamera.surfaceCreated) {
                    setTorch(cdCamera.torch);
                    setFocus(cdCamera.focus);
                    setWhiteBalance(cdCamera.whiteBalanceEnabled, cdCamera.whiteBalanceMode);
                    if(!cdCamera.fixedExposureEnabled){
                        cdCamera.exposureCompensation = cdCamera.preferences.getInt("custom_exposure_comp_val", 0);
                        if(cdCamera.exposureCompensation >= getExposureCompensationRange()[1])
                            cdCamera.exposureCompensation = getExposureCompensationRange()[1];
                        else if(cdCamera.exposureCompensation <= getExposureCompensationRange()[0])
                            cdCamera.exposureCompensation = getExposureCompensationRange()[0];
                        applyExposureCompensation();
                    }
                }
            }
        }
        catch (Exception e)
        {
            error(CDL, "startCamera: " + e.getMessage());
        }

        return;
    }

    /**
     * Returns the camera's supported preview sizes, or an empty list when they cannot be read.
     */
    @Override
    public List<Size> getSupportedPreviewSizes() {
        List<Size> sizes = new ArrayList<>();
        try {
            List<Camera.Size> nativeSizes = camera.getParameters().getSupportedPreviewSizes();
            for (Camera.Size size : nativeSizes) {
                sizes.add(new Size(size.width, size.height));
            }
        } catch (Exception e) {
            error(CDL, "Could not retrieve the list of Camera1 preview sizes supported: " + e.getMessage());
        }
        return  sizes;
    }

    @Override
    public Size getPreviewSize()
    {
        // Opens a camera when none is open, so onMeasure can cause a camera open.
        if (!openCamera()) { return null; }

        try
        {
            Camera.Parameters param = camera.getParameters();
            Camera.Size psize = param.getPreviewSize();
            return new Size(psize.width, psize.height);
        }
        catch (Exception e)
        {
            error(CDL, "Error in getPreviewSize(): " + e.getMessage());
            return null;
        }
    }

    /**
     * Receives each preview frame from the camera and hands it to processFrame under cameraLock,
     * while decoding is on.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        verbose(CDL, "onPreviewFrame()");

        // Frames from a camera other than the one now held, such as one just released, are
        // dropped.
        if ((cam != camera)) {
            error(CDL, "Got preview frame for wrong camera!");
            return;
        }

        // Checked before any work so frames cost almost nothing while decoding is off.
        if (!CDDecoder.shared.getDecoding())
        {
            verbose(CDL, "onPreviewFrame(): Dropping frame while decoding is disable");
            // Minimizes impact on CPU when undecoded
            return;
        }

        // Frame listeners are notified on the main looper, with a new Handler made for every
        // frame.
        if (cdCamera.frameListeners != null && cdCamera.frameListeners.size() > 0) {
            try {
                new Handler(Looper.getMainLooper()).post(() -> FrameListener.notifyListeners(cdCamera.frameListeners));
            } catch (Exception e) {
                error(CDL, e.getMessage());
            }
        }

        // Ensure only one thread accesses camera
        try
        {
            // Holding cameraLock keeps releaseCameraSynchronous from nulling camera while
            // processFrame reads its parameters.
            synchronized(cameraLock) {
                // Convert to gray (very fast)
                processFrame(data);
            }
        }
        catch (Exception e)
        {
            error(CDL, "Error in onPreviewFrame:" + e.getMessage());
        }
    }

    /**
     * Makes sure grayBuffer holds width*height bytes: a 1280 x 720 frame needs 921600. The buffers
     * are replaced only when that size changes, so steady frames allocate nothing.
     */
    private void allocateBuffers(int width, int height) {
        final int bufferSize = width * height;
        boolean allocate = false;

        long startTime = System.currentTimeMillis();

        if ((frameBuffer == null) || frameBuffer.length != bufferSize) {
            frameBuffer = new byte[bufferSize];
            allocate = true;
        }
        if (allocate) {
            grayBuffer = ByteBuffer.allocateDirect(bufferSize);
        }
        verbose(CDL, "Allocation time " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Applies cdCamera.exposureCompensation as a compensation index. The value is not clamped
     * here, so callers clamp it first, as the preview start methods do.
     */
    @Override
    public void applyExposureCompensation()
    {
        try
        {
            Camera.Parameters p = camera.getParameters();
            int minExp = p.getMinExposureCompensation();
            int maxExp = p.getMaxExposureCompensation();
            float step = p.getExposureCompensationStep();

            // A range of 0 to 0 or a non-positive step means the camera has no exposure
            // compensation, so nothing is set.
            if((maxExp == 0 && minExp == 0) || (step <= 0.f))
            {
                return;
            }
            p.setExposureCompensation(cdCamera.exposureCompensation);
            camera.setParameters(p);
        }
        catch(Exception e)
        {
            error(CDL, "Error in setExposureCompensation(): " + e.getMessage());
        }
    }

    /*
     * This is the actual frame handler. It is called on a background thread (not UI thread)
     */
    void processFrame(byte[] data) {
        // Copies the luma of a frame into grayBuffer and, when the decoder has asked for a frame,
        // posts it for decoding, driving frame-counted or triggered autofocus on the way. Runs
        // under cameraLock from onPreviewFrame.
        verbose(CDL, "cameraV1 onPreviewFrame2()");

        CDDecoder decoder = CDDecoder.shared;
        if (!decoder.getDecoding())
        {
            // Minimizes impact on CPU when undecoded
            verbose(CDL, "onPreviewFrame2 dropping frame while decoding is disable");
            return;
        }

        long startTime = System.currentTimeMillis();

        // The frame size is read from the camera each time so a change of preview size is picked
        // up on the next frame.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size imgSize = parameters.getPreviewSize();
        final int width = imgSize.width;
        final int height = imgSize.height;

        // Very fast buffer allocation
        allocateBuffers(width, height);

        // The frame is copied only while the decoder has asked for one (frameRequest is 1). Only
        // the first width*height bytes are copied. In an NV21 preview frame that is the luma
        // plane, so the copy is the grayscale image and the interleaved chroma bytes that follow
        // are ignored.
        if (decoder.frameRequest == 1) {
            // Very fast, no memory allocation
            ((Buffer) grayBuffer).rewind();
            // Rewinding before the put writes from position 0; rewinding after lets the decoder
            // read from the start. Calling rewind through Buffer binds to the Buffer method
            // present on every Java runtime rather than the ByteBuffer override of newer ones.
            grayBuffer.put(data, 0, width * height);
            ((Buffer) grayBuffer).rewind();
        }

        verbose(CDL, "NV21 to grayscale conversion time " + (System.currentTimeMillis() - startTime) + " ms");

        // Checked again because decoding can be switched off by another thread while the frame is
        // being copied.
        if (!decoder.getDecoding())
        {
            // Minimizes impact on CPU when undecoded
            verbose(CDL, "onPreviewFrame2 dropping frame while decoding is disable");
            return;
        }

        // MODE1 counts every processed frame in frameCount; MODE2 counts it in both frameCount and
        // mode2FrameCount.
        CDCamera.CDAGCMode agcMode = CDCamera.shared.getAGCMode();
        if (agcMode == CDCamera.CDAGCMode.MODE1) {
            AgcCounters accumulators = AgcCounters.getInstance();
            accumulators.frameCount++;
        }

        if (CDCamera.shared.getAGCMode() == CDCamera.CDAGCMode.MODE2)
        {
            AgcCounters accumulators = AgcCounters.getInstance();
            accumulators.frameCount++;
            accumulators.mode2FrameCount++;

        }

        // Only a frame copied above is queued, so grayBuffer holds current data when decodeFrame
        // runs.
        if (decoder.frameRequest == 1) {
            // Queue decode on decoder thread

            // Reset the flag so the next frame can be queued
            decoder.frameRequest = 0;

            // The counter rises once per queued frame and is not reset here. Starting from 0, the
            // first 20 queued frames, counts 0 to 19, only count, and from the 21st on every
            // queued frame sets auto mode and runs a focus cycle.
            if (cdCamera.autoFocusResetByCount) {
                // Trigger autofocus once 20 frames have been counted
                if (cdCamera.autoFocusFrameCount >= 20) {
                    setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                    autoFocusRunnable.run();
                }
                cdCamera.autoFocusFrameCount++;
            }
            else if (cdCamera.triggeredAutoFocus) {
                // In triggered mode every queued frame switches to auto focus and starts a cycle
                // on this thread.
                setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusRunnable.run();
            }

            // The decode runs on the decoder's handler thread, so this frame thread is free for
            // the next frame.
            decoder.decodeHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Decoding may have been switched off between posting and running, so the
                    // frame is dropped in that case.
                    if (!decoder.getDecoding()) {
                        // Minimizes impact on CPU when undecoded
                        verbose(CDL, "onPreviewFrame2 dropping frame while decoding is disable");
                        return;
                    }
                    // The row stride equals the width because only the tightly packed luma plane
                    // was copied.
                    decoder.decodeFrame(grayBuffer, width, height, width);
                }//End run
            });
        }
    }
}
