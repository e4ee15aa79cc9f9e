package com.quasavex;

import android.util.Size;
import android.view.View;

import androidx.camera.view.PreviewView;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera as the app drives it, through CDCamera.shared.cameraControl: CDCamera1 on
 * android.hardware.Camera or CDCamera2 on camera2, whichever CDCamera.setCameraApi created.
 */
public interface CameraControl {

    boolean openCamera();

    void startCamera();

    /**
     * Starts the preview once its surface exists, and returns the view that holds it.
     */
    View startCameraPreview();

    void stopCameraPreview(boolean synchronous);

    void releaseCamera(boolean synchronous);

    View getPreviewView();

    List<String> getConnectedCameras();

    void openCameraById(int id);

    boolean hasCamera(CDCamera.CDPosition position);

    CDCamera.CDPosition getPosition();

    void setPosition(CDCamera.CDPosition position);

    boolean hasTorch();

    CDCamera.CDTorch getTorch();

    void setTorch(CDCamera.CDTorch torch);

    CDCamera.CDFocus getFocus();

    boolean isFocusSupported(CDCamera.CDFocus focus);

    boolean setFocus(CDCamera.CDFocus focus);

    void setFocusDistance(float distance);

    float[] getFocusDistanceRange();

    boolean isFocusDistanceValid(float distance);

    void setZoom(float zoom);

    float getZoom();

    float[] getZoomRatios();

    CDCamera.CDResolution getResolution();

    void setDecoderResolution(CDCamera.CDResolution resolution);

    List<Size> getSupportedPreviewSizes();

    Size getPreviewSize();

    /**
     * The rotation of the camera's image against the display, in degrees.
     */
    int getImageRotation();

    int[] getExposureCompensationRange();

    /**
     * Applies CDCamera's exposure compensation.
     */
    void applyExposureCompensation();

    long[] getFixedExposureTimeRange();

    long getFixedExposureTime();

    /**
     * Applies CDCamera's fixed exposure time.
     */
    void setFixedExposureTime();

    ArrayList<String> getSensitivityValues();

    /**
     * Applies CDCamera's sensitivity (ISO).
     */
    void setSensitivityBoost();

    String getSensitivityBoostValue();

    void setWhiteBalance(boolean enabled, String mode);

    void setVideoCapturing(boolean videoCapturing);

    PreviewView.ScaleType getScaleType();

    void setScaleType(PreviewView.ScaleType type);
}
