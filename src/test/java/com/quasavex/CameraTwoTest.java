/*
 * Drives the Camera2 path of CameraControl on Robolectric's ShadowCameraManager, with two shadows
 * added: CameraShadows.Session records the last repeating capture request and
 * CameraShadows.FrameReader hands out frames the test provides. Most settings are checked by
 * reading keys back from that recorded request, so those tests first bring up a preview whose
 * surface is available. That surface step idles the decoder's background looper before any request
 * is read. CameraFixture.camera2() already opens the camera, so some tests show a preview without
 * calling startCamera.
 */
package com.quasavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.quasavex.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * The camera jobs on Camera2 (camera2), on Robolectric's ShadowCameraManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraShadows.Session.class, CameraShadows.FrameReader.class})
public class CameraTwoTest {

    @Before
    public void clearRequest() {
        // Session.repeating is static and would otherwise carry one test's request into the next;
        // null means no request has been made yet.
        CameraShadows.Session.repeating = null;
    }

    // Runs the work queued on the decoder's shared background looper.
    private static void idleBackground() {
        shadowOf(CDDecoder.shared.backgroundHandler.getLooper()).idle();
    }

    /** Starts the preview and makes its surface available, as the phone would. */
    private static TextureView showPreview(CameraControl camera, int width, int height) {
        TextureView view = (TextureView) ((RelativeLayout) camera.startCameraPreview()).getChildAt(0);
        // The view is given a new texture, and its listener is then told the surface size. Most
        // tests use a portrait 1080x1920 surface.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
        // The idle lets the session and its repeating request be set up before the caller reads
        // them.
        idleBackground();
        return view;
    }

    private static CameraControl previewing() {
        CameraControl camera = CameraFixture.camera2();
        camera.startCamera();
        showPreview(camera, 1080, 1920);
        return camera;
    }

    private static <T> T requested(CaptureRequest.Key<T> key) {
        // Throws NullPointerException when no repeating request exists, so callers need a running
        // preview.
        return CameraShadows.Session.repeating.get(key);
    }

    @Test
    public void opensOnlyWithTheCameraPermission() {
        CameraFixture.setUp(false);
        CameraFixture.addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        CDCamera.shared.setCameraApi(CDCamera.CDCameraApi.camera2);

        assertFalse(CDCamera.shared.cameraControl.openCamera());
        // As on Camera1, a missing permission gives false plus a log under CDL.Camera2.
        assertTrue(ShadowLog.getLogsForTag("CDL.Camera2").stream()
                .anyMatch(log -> log.msg.contains("Requires camera permission")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CDCamera.shared.cameraControl.openCamera());
    }

    @Test
    public void previewStartsOnceItsSurfaceExists() {
        CameraControl camera = CameraFixture.camera2();
        camera.startCamera();
        View container = camera.startCameraPreview();
        // Even after idling, no repeating request appears until the surface is available.
        idleBackground();
        assertTrue(container instanceof RelativeLayout);
        assertTrue(((RelativeLayout) container).getChildAt(0) instanceof TextureView);
        assertNull(CameraShadows.Session.repeating);

        showPreview(camera, 1080, 1920);
        assertNotNull(CameraShadows.Session.repeating);
        // A portrait 1080x1920 surface at the default res1280x720 gives a 1280x720 stream.
        assertEquals(new Size(1280, 720), camera.getPreviewSize());
    }

    @Test
    public void theVisiblePartBecomesTheRegionOfInterest() {
        CameraControl camera = CameraFixture.camera2();
        TextureView view = showPreview(camera, 1080, 1920);

        // Measuring the view as a 1080x1080 square leaves a centred 720x720 square of the 1280x720
        // frame visible. Its left edge is (1280 - 720) / 2 = 280, so the region runs from 280 to
        // 1000 across the frame's full height.
        int square = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        view.measure(square, square);
        assertEquals(new Rect(280, 0, 1000, 720), CDDecoder.shared.getRegionOfInterest());
    }

    @Test
    public void stopReleaseAndOpenAgain() {
        CameraControl camera = previewing();

        camera.stopCameraPreview(true);
        assertNull(CameraShadows.Session.repeating);
        camera.releaseCamera(true);
        // Release clears the stream configuration map, and the next open fills it again.
        assertNull(CDCamera.shared.streamConfigurationMap);
        assertTrue(camera.openCamera());
        assertNotNull(CDCamera.shared.streamConfigurationMap);
    }

    @Test
    public void aCameraLostWhileOpeningIsClosed() throws InterruptedException {
        CameraControl camera = CameraFixture.camera2();
        // Releases the camera the fixture opened, so openCamera below has a device to open.
        camera.releaseCamera(true);
        // ShadowCameraManager stores the last opened device statically; a change in it shows that
        // the new open has reached the manager.
        CameraDevice first = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        ShadowLooper background = shadowOf(CDDecoder.shared.backgroundHandler.getLooper());
        // A paused background looper keeps onOpened from being delivered.
        background.pause();
        AtomicBoolean opened = new AtomicBoolean(true);
        // openCamera runs on its own thread because the test expects it to wait for the device
        // callback.
        Thread opening = new Thread(() -> opened.set(camera.openCamera()));
        opening.start();
        while (ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice") == first) {
            LockSupport.parkNanos(1_000_000);
        }

        // The phone takes the camera away before onOpened is delivered.
        CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        CameraDevice lost = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // The disconnect is delivered on the test thread.
        callback.onDisconnected(lost);
        opening.join(1000);
        assertFalse(opening.isAlive());
        // The open is expected to end within a second and report failure.
        assertFalse(opened.get());
        // The lost device must be closed, so creating a request on it throws.
        assertThrows(IllegalStateException.class, () -> lost.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        // Unpausing leaves the shared background looper running again.
        background.unPause();
    }

    @Test
    public void positionSwitchesOnlyToACameraThatExists() {
        CameraControl camera = CameraFixture.camera2();
        camera.setPosition(CDCamera.CDPosition.front);
        assertEquals(CDCamera.CDPosition.back, camera.getPosition());
        // camera2() registers only a back camera.
        assertFalse(camera.hasCamera(CDCamera.CDPosition.front));

        CameraFixture.addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        camera.setPosition(CDCamera.CDPosition.front);
        assertEquals(CDCamera.CDPosition.front, camera.getPosition());
        // A front sensor at 270 gives an expected rotation of 90, as on Camera1.
        assertEquals(90, camera.getImageRotation());
    }

    @Test
    public void connectedCamerasOpenById() {
        CameraControl camera = CameraFixture.camera2();
        CameraFixture.addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270);

        assertEquals(Arrays.asList("0", "1"), camera.getConnectedCameras());
        camera.openCameraById(1);
        assertEquals(CDCamera.CDPosition.front, camera.getPosition());
        // After the switch by id, openCamera still succeeds.
        assertTrue(camera.openCamera());
    }

    @Test
    public void torchIsRequestedWhileVideoIsCaptured() {
        CameraControl camera = previewing();
        // The fixture sets FLASH_INFO_AVAILABLE, so a torch is reported here, unlike on Camera1.
        assertTrue(camera.hasTorch());
        camera.setVideoCapturing(true);

        camera.setTorch(CDCamera.CDTorch.on);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) requested(CaptureRequest.FLASH_MODE));
        assertEquals(CDCamera.CDTorch.on, camera.getTorch());
    }

    @Test
    public void focusAndFocusDistance() {
        CameraControl camera = previewing();
        assertTrue(camera.isFocusSupported(CDCamera.CDFocus.auto));
        assertTrue(camera.setFocus(CDCamera.CDFocus.fixed));
        // Fixed focus turns autofocus off in the repeating request.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) requested(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CDCamera.CDFocus.fixed, camera.getFocus());

        // The range runs from 0 up to the fixture's minimum focus distance of 10 diopters. 10
        // itself is valid and 10.5 is not.
        assertArrayEquals(new float[]{0, 10}, camera.getFocusDistanceRange(), 0);
        assertTrue(camera.isFocusDistanceValid(10));
        assertFalse(camera.isFocusDistanceValid(10.5f));
        camera.setFocusDistance(4);
        assertEquals(4f, requested(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
    }

    @Test
    public void zoomCropsTheActiveArray() {
        CameraControl camera = previewing();
        // The range runs from 1 up to the fixture's maximum digital zoom of 4.
        assertArrayEquals(new float[]{1, 4}, camera.getZoomRatios(), 0);

        camera.setZoom(2);
        // Zoom 2 crops the 4000x3000 array to a centred 2000x1500: left (4000 - 2000) / 2 = 1000,
        // top (3000 - 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), requested(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2f, camera.getZoom(), 0);
    }

    @Test
    public void previewSizeFollowsResolutionAndSurfaceAspect() {
        CameraControl camera = CameraFixture.camera2();
        // The fixture's two streams come back in the order they were added.
        assertEquals(Arrays.asList(new Size(1280, 720), new Size(960, 720)), camera.getSupportedPreviewSizes());
        showPreview(camera, 1080, 1080);
        // A square surface chooses the 4:3 960x720 over the 16:9 1280x720.
        assertEquals(new Size(960, 720), camera.getPreviewSize());

        camera.setDecoderResolution(CDCamera.CDResolution.res640x360);
        // The fixture offers no 640x360 stream. The test expects getPreviewSize to become null
        // while getResolution keeps the request.
        assertNull(camera.getPreviewSize());
        assertEquals(CDCamera.CDResolution.res640x360, camera.getResolution());
    }

    @Test
    public void storedExposureIsClampedToTheRange() {
        CameraFixture.setUp(true);
        PrefUtil.storeSettingsToPreferences("custom_exposure_comp_val", -20);
        CameraControl camera = previewing();
        assertArrayEquals(new int[]{-12, 12}, camera.getExposureCompensationRange());
        // The stored -20 is clamped to the bottom of the fixture's -12 to 12 range.
        assertEquals(-12, (int) requested(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        CDCamera.shared.setExposureCompensation(3);
        camera.applyExposureCompensation();
        assertEquals(3, (int) requested(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void fixedExposureTime() {
        CameraControl camera = previewing();
        // The fixture's 0.1 ms to 100 ms range, in nanoseconds.
        assertArrayEquals(new long[]{100_000L, 100_000_000L}, camera.getFixedExposureTimeRange());

        CDCamera.shared.updateExposureTime(5_000_000L);
        camera.setFixedExposureTime();
        assertEquals(5_000_000L, (long) requested(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // On camera2, a manual exposure time takes effect only with auto-exposure off, so both
        // keys appear together.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) requested(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(5_000_000L, camera.getFixedExposureTime());
    }

    @Test
    public void fixedExposureNeedsAnExposureTimeRange() throws CameraAccessException {
        CameraFixture.setUp(true);
        CameraFixture.addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The registered characteristics are changed in place so that this camera reports no
        // exposure-time range.
        shadowOf(manager.getCameraCharacteristics("0")).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, null);
        // Fixed exposure is turned on before the camera API is selected, so the first request is
        // built with it.
        CDCamera.shared.fixedExposureEnabled = true;
        CDCamera.shared.setCameraApi(CDCamera.CDCameraApi.camera2);
        showPreview(CDCamera.shared.cameraControl, 1080, 1920);

        // Without a range, auto-exposure stays on even though fixed exposure is enabled.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) requested(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void sensitivityIsSetFromUpdateSensitivity() {
        CameraControl camera = previewing();
        // The values are the two ends of the fixture's ISO range.
        assertEquals(Arrays.asList("100", "3200"), camera.getSensitivityValues());

        CDCamera.shared.updateSensitivity("800");
        camera.setSensitivityBoost();
        assertEquals(800, (int) requested(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals("800", camera.getSensitivityBoostValue());
    }

    @Test
    public void whiteBalanceIsRequestedByName() {
        CameraControl camera = previewing();

        // White balance is named by the CaptureRequest constant's name, as a string.
        camera.setWhiteBalance(true, "CONTROL_AWB_MODE_DAYLIGHT");
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) requested(CaptureRequest.CONTROL_AWB_MODE));
        camera.setWhiteBalance(false, "CONTROL_AWB_MODE_SHADE");
        // A call with the flag false leaves the earlier DAYLIGHT mode in the request.
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) requested(CaptureRequest.CONTROL_AWB_MODE));
        assertFalse(CDCamera.shared.whiteBalanceEnabled);
    }

    @Test
    public void videoCapturingStopsAndRestartsTheRequest() {
        CameraControl camera = previewing();

        camera.setVideoCapturing(false);
        // Stopping clears the repeating request at once, with no idle needed.
        assertNull(CameraShadows.Session.repeating);
        assertFalse(CDCamera.shared.getVideoCapturing());

        camera.setVideoCapturing(true);
        assertNotNull(CameraShadows.Session.repeating);
        assertTrue(CDCamera.shared.getVideoCapturing());
    }

    @Test
    public void scaleTypeIsOnlyForCameraX() {
        CameraControl camera = CameraFixture.camera2();

        assertNull(camera.getScaleType());
        // As on Camera1, the call returns null and logs once under the tag getScaleType().
        assertEquals(1, ShadowLog.getLogsForTag("getScaleType()").size());
    }

    @Test
    public void frameListenersAreToldOfEachFrame() {
        CameraControl camera = previewing();
        AtomicInteger frames = new AtomicInteger();
        CDCamera.shared.frameListeners.add(frames::incrementAndGet);
        CDDecoder.shared.setDecoding(true);

        // The reader only has to exist for processImage; its frames come from FrameReader.next.
        ImageReader reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 1);
        for (int frame = 0; frame < 2; frame++) {
            // FrameReader returns whatever next holds, so a new frame is set before each call.
            // Each one has an all-zero 640x480 Y plane.
            CameraShadows.FrameReader.next = CameraFixture.yuvImage(new byte[640 * 480], 640, 480);
            ((CDCamera2) camera).processImage(reader);
        }
        // Listeners run on the main thread, so the main looper is idled before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, frames.get());
    }
}
