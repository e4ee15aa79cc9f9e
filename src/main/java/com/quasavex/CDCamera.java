package com.quasavex;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.ConditionVariable;
import android.util.Size;
import android.view.SurfaceHolder;

import com.quasavex.utils.PrefUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera as the app reaches it. setCameraApi creates CDCamera1 (android.hardware.Camera) or
 * CDCamera2 (camera2), which registers itself as cameraControl; the app then calls cameraControl.
 * The fields hold the settings that both cameras read and write.
 */
public class CDCamera {

    public enum CDCameraApi { camera1, camera2 }

    public enum CDPosition { front, back }

    public enum CDFocus { auto, fixed }

    public enum CDTorch { on, off }

    public enum CDResolution { res3840x2160, res1920x1080, res1280x720, res640x360 }

    public enum CDAGCMode { MODE1, MODE2 }

    public static final CDCamera shared = new CDCamera();

    public CameraControl cameraControl;
    /**
     * The app's per-frame callbacks.
     */
    public final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();

    SharedPreferences preferences;
    CDPosition position = CDPosition.back;
    CDFocus focus = CDFocus.auto;
    CDTorch torch = CDTorch.off;
    CDResolution resolution = CDResolution.res1280x720;
    float zoom = 1;
    /**
     * Open while no release is pending; a release closes it until the camera is closed.
     */
    final ConditionVariable cameraReleased = new ConditionVariable(true);
    boolean stopSynchronously = true;
    CDAGCMode agcMode = CDAGCMode.MODE1;

    // Auto focus: triggered again after each cycle, or reset once 20 frames are counted.
    boolean triggeredAutoFocus = false;
    boolean autoFocusResetByCount = false;
    long autoFocusInterval = 1000;
    int autoFocusFrameCount = 0;
    boolean autoFocusPending = false;
    float fixedFocusDistance = 0;

    boolean whiteBalanceEnabled = false;
    String whiteBalanceMode;
    int exposureCompensation = 0;
    boolean fixedExposureEnabled = false;
    long fixedExposureTime = 0;
    String sensitivityBoost;
    boolean videoCapturing = false;

    // What the open camera reports.
    SurfaceHolder holder;
    boolean surfaceCreated = false;
    Camera activeCamera;
    Size previewSize;
    int previewWidth;
    int previewHeight;
    Size imageReaderSize;
    StreamConfigurationMap streamConfigurationMap;

    private CDCamera() {
    }

    /**
     * Chooses the camera API and creates its camera, releasing the one chosen before. The app's
     * Context must be set first.
     */
    public void setCameraApi(CDCameraApi api) {
        preferences = PrefUtil.getPreferences();
        if (cameraControl != null) {
            cameraControl.releaseCamera(true);
        }
        if (api == CDCameraApi.camera2) {
            new CDCamera2(this);
        } else {
            new CDCamera1(this);
        }
    }

    CDAGCMode getAGCMode() {
        return agcMode;
    }

    /**
     * The visible part of the frame, in image pixels, becomes the decoder's region of interest.
     */
    void setCropRect(int left, int top, int right, int bottom) {
        CDDecoder.shared.regionOfInterest = new Rect(left, top, right, bottom);
    }

    /**
     * Stores the sensitivity (ISO) that setSensitivityBoost applies.
     */
    public void updateSensitivity(String sensitivity) {
        sensitivityBoost = sensitivity;
    }

    /**
     * Stores the exposure time, in nanoseconds, that setFixedExposureTime applies.
     */
    public void updateExposureTime(long exposureTime) {
        fixedExposureTime = exposureTime;
    }

    /**
     * Stores the exposure compensation, in steps, that applyExposureCompensation applies.
     */
    public void setExposureCompensation(int compensation) {
        exposureCompensation = compensation;
    }

    public boolean getVideoCapturing() {
        return videoCapturing;
    }

    Size getDecoderSize() {
        return CDUtilities.resolutionToSize(resolution);
    }
}
