package com.quasavex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.quasavex.utils.PrefUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Plays the phone's part for the camera tests and the example, and puts the library's camera
 * singletons back to their defaults between tests.
 */
public class CameraFixture {

    static Application setUp(boolean grantCamera) {
        CDCamera camera = CDCamera.shared;
        camera.cameraControl = null;
        camera.activeCamera = null;
        camera.position = CDCamera.CDPosition.back;
        camera.torch = CDCamera.CDTorch.off;
        camera.focus = CDCamera.CDFocus.auto;
        camera.zoom = 1;
        camera.resolution = CDCamera.CDResolution.res1280x720;
        camera.surfaceCreated = false;
        camera.videoCapturing = false;
        camera.triggeredAutoFocus = false;
        camera.fixedExposureEnabled = false;
        camera.frameListeners.clear();
        camera.cameraReleased.open();
        CDDecoder.shared.setDecoding(false);
        CDDecoder.shared.regionOfInterest = new Rect();
        Application app = RuntimeEnvironment.getApplication();
        PrefUtil.setContext(app);
        if (grantCamera) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        return app;
    }

    static void addCamera1(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Camera1 with one back camera at sensor orientation 90.
     */
    static CameraControl camera1() {
        setUp(true);
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CDCamera.shared.setCameraApi(CDCamera.CDCameraApi.camera1);
        return CDCamera.shared.cameraControl;
    }

    /**
     * The parameters of the camera that is open, as the shadow keeps them.
     */
    static Camera.Parameters parameters() {
        return CDCamera.shared.activeCamera.getParameters();
    }

    /**
     * A camera2 camera: FULL hardware level, 1280x720 and 960x720 streams, a 4000x3000 array, zoom
     * to 4, compensation -12 to 12, exposure 0.1 to 100 ms, ISO 100 to 3200, focus down to 10
     * diopters, a flash.
     */
    static void addCamera2(String id, int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(1280, 720), new Size(960, 720)}) {
            streams.addOutputSize(size).addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * Camera2 with one back camera at sensor orientation 90; creating it opens the camera.
     */
    static CameraControl camera2() {
        setUp(true);
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        CDCamera.shared.setCameraApi(CDCamera.CDCameraApi.camera2);
        return CDCamera.shared.cameraControl;
    }

    /**
     * A YUV_420_888 frame as a camera2 ImageReader gives it: the grey bytes as its Y plane, grey
     * chroma planes two bytes a sample.
     */
    static Image yuvImage(byte[] grey, int width, int height) {
        byte[] chroma = new byte[width * height / 2];
        Arrays.fill(chroma, (byte) 128);
        Image.Plane[] planes = {plane(grey, width, 1), plane(chroma, width, 2), plane(chroma, width, 2)};
        return new Image() {
            { mIsImageValid = true; }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { mIsImageValid = false; }
        };
    }

    private static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * A white 640x480 NV21 preview frame with the barcode drawn at left, top (a QR code 240 pixels
     * square, a linear code 240 by 120).
     */
    public static byte[] barcodeFrame(BarcodeFormat format, String text, int left, int top) throws WriterException {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new MultiFormatWriter().encode(text, format, 240, format == BarcodeFormat.QR_CODE ? 240 : 120);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * 640 + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * Hands a preview frame to the open Camera1 camera, as the phone does.
     */
    public static void previewFrame(byte[] frame) {
        shadowOf(CDCamera.shared.activeCamera).invokePreviewCallback(frame);
    }

    /**
     * Waits until the decode thread, then the main thread, have done their work.
     */
    public static void idleThreads() {
        shadowOf(CDDecoder.shared.decodeHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
