/*
 * Drives the Camera1 path of CameraControl against Robolectric's ShadowCamera. Each test resets
 * the shared CDCamera and CDDecoder through CameraFixture, registers fake cameras by id, facing
 * and sensor orientation, selects camera1, and then calls the returned CameraControl. Results are
 * read back from the shadow camera (previewing, released, last opened id) and from the
 * Camera.Parameters it keeps. parameters() goes through CDCamera.shared.activeCamera, so a camera
 * must be open before any test calls it. Some tests idle the decoder's background looper or the
 * main looper so that posted work finishes before the assertions.
 */
package com.quasavex;

import static com.quasavex.CameraFixture.parameters;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quasavex.utils.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * The camera jobs on Camera1 (android.hardware.Camera), on Robolectric's ShadowCamera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraOneTest {

    /** Starts the preview and creates its surface, as the phone would. */
    private static void showPreview(CameraControl camera) {
        // The casts rely on the container being a RelativeLayout whose first child implements
        // SurfaceHolder.Callback, which previewStartsOnceItsSurfaceExists checks. The holder
        // passed in is CDCamera.shared.holder.
        View container = camera.startCameraPreview();
        ((SurfaceHolder.Callback) ((RelativeLayout) container).getChildAt(0)).surfaceCreated(CDCamera.shared.holder);
    }

    /**
     * The usual starting point for tests that need a running preview: the fixture's back camera at
     * orientation 90, started, with its surface created so the shadow camera is previewing.
     */
    private static CameraControl previewing() {
        CameraControl camera = CameraFixture.camera1();
        camera.startCamera();
        showPreview(camera);
        return camera;
    }

    /**
     * Follows whichever camera is open at the moment, so after a switch or a reopen it is the new
     * camera; tests that need the old one keep their own reference to it.
     */
    private static ShadowCamera shadowCamera() {
        return shadowOf(CDCamera.shared.activeCamera);
    }

    @Test
    public void opensOnlyWithTheCameraPermission() {
        // Without the CAMERA permission the setup is the same as camera1() performs.
        CameraFixture.setUp(false);
        CameraFixture.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CDCamera.shared.setCameraApi(CDCamera.CDCameraApi.camera1);

        // The test expects openCamera to report false and log under CDL.Camera1, not to throw.
        assertFalse(CDCamera.shared.cameraControl.openCamera());
        assertTrue(ShadowLog.getLogsForTag("CDL.Camera1").stream()
                .anyMatch(log -> log.msg.contains("Requires camera permission")));
        // Turning capture on must not open a camera while the permission is still missing.
        CDCamera.shared.cameraControl.setVideoCapturing(true);
        assertNull(CDCamera.shared.activeCamera);

        // The grant alone is enough; the same CameraControl then opens without another
        // setCameraApi call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CDCamera.shared.cameraControl.openCamera());
    }

    @Test
    public void previewStartsOnceItsSurfaceExists() {
        CameraControl camera = CameraFixture.camera1();
        camera.startCamera();
        // The preview view exists before its surface does, and the camera must not preview until
        // surfaceCreated arrives.
        View container = camera.startCameraPreview();

        assertTrue(container instanceof RelativeLayout);
        assertSame(container, camera.getPreviewView());
        SurfaceView preview = (SurfaceView) ((RelativeLayout) container).getChildAt(0);
        assertFalse(shadowCamera().isPreviewing());

        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        // Once the surface exists, the shadow camera previews into that view's own holder.
        assertTrue(shadowCamera().isPreviewing());
        assertSame(preview.getHolder(), shadowCamera().getPreviewDisplay());
    }

    @Test
    public void stopReleaseAndOpenAgain() {
        CameraControl camera = previewing();
        // Kept here because release clears activeCamera and a reopen replaces it.
        Camera first = CDCamera.shared.activeCamera;

        camera.stopCameraPreview(true);
        assertFalse(shadowOf(first).isPreviewing());
        camera.releaseCamera(true);
        assertTrue(shadowOf(first).isReleased());
        assertNull(CDCamera.shared.activeCamera);

        // Reopening gives a new Camera object, not the released one.
        assertTrue(camera.openCamera());
        assertNotSame(first, CDCamera.shared.activeCamera);
    }

    @Test
    public void openWaitsForAPendingRelease() throws InterruptedException {
        CameraControl camera = CameraFixture.camera1();
        // Closing the condition makes it look as if a release is still running; openCamera is
        // expected to block on it.
        CDCamera.shared.cameraReleased.close();
        Thread opening = new Thread(camera::openCamera);
        opening.start();

        // The 300 ms is only a grace period. A live thread and a null activeCamera show that the
        // open is waiting, not that it failed.
        opening.join(300);
        assertTrue(opening.isAlive());
        assertNull(CDCamera.shared.activeCamera);

        // Opening the condition lets the blocked open go ahead. The 5000 ms join limits the wait,
        // so a hang shows up as a failed assertNotNull.
        CDCamera.shared.cameraReleased.open();
        opening.join(5000);
        assertNotNull(CDCamera.shared.activeCamera);
    }

    @Test
    public void positionSwitchesOnlyToACameraThatExists() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        // Only the back camera with id 0 exists, so the switch to front is expected to be ignored.
        camera.setPosition(CDCamera.CDPosition.front);
        assertEquals(CDCamera.CDPosition.back, camera.getPosition());

        CameraFixture.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        camera.setPosition(CDCamera.CDPosition.front);
        assertEquals(CDCamera.CDPosition.front, camera.getPosition());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With the front sensor at 270 and the display at rotation 0, the expected image rotation
        // is 90, the same as the back camera's.
        assertEquals(90, camera.getImageRotation());

        camera.setPosition(CDCamera.CDPosition.back);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void opensOnlyTheFirstCameraFacingThePosition() {
        CameraControl camera = CameraFixture.camera1();
        // A second back camera with id 1 is added; the open must still choose id 0, the first
        // camera facing back.
        CameraFixture.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);

        assertTrue(camera.openCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void connectedCamerasOpenById() throws InterruptedException {
        CameraControl camera = CameraFixture.camera1();
        CameraFixture.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        camera.openCamera();
        Camera first = CDCamera.shared.activeCamera;

        // Ids come back as strings, in the order the cameras were registered.
        assertEquals(Arrays.asList("0", "1"), camera.getConnectedCameras());
        // The background thread waits until the switch has changed the camera, as a busy phone may.
        ShadowLooper background = shadowOf(CDDecoder.shared.backgroundHandler.getLooper());
        // Pausing holds the background work. The resume thread polls activeCamera every
        // millisecond and unpauses only after the switch has replaced the camera, so that work
        // runs after the change.
        background.pause();
        Thread resume = new Thread(() -> {
            while (CDCamera.shared.activeCamera == first) {
                LockSupport.parkNanos(1_000_000);
            }
            background.unPause();
        });
        resume.start();
        camera.openCameraById(Integer.parseInt(camera.getConnectedCameras().get(1)));
        resume.join();
        // Runs whatever the switch queued on the background looper before the checks.
        background.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The position follows the facing of camera 1, and only the old camera is released.
        assertEquals(CDCamera.CDPosition.front, camera.getPosition());
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowCamera().isReleased());
    }

    @Test
    public void torchSetsTheFlashMode() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        // The fixture camera reports no torch, yet setTorch still writes FLASH_MODE_TORCH into the
        // parameters.
        assertFalse(camera.hasTorch());

        camera.setTorch(CDCamera.CDTorch.on);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters().getFlashMode());
        assertEquals(CDCamera.CDTorch.on, camera.getTorch());

        camera.setTorch(CDCamera.CDTorch.off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters().getFlashMode());
    }

    @Test
    public void autoFocusNeedsAContinuousModeUnlessTriggered() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        assertTrue(camera.isFocusSupported(CDCamera.CDFocus.auto));
        assertFalse(camera.isFocusSupported(CDCamera.CDFocus.fixed));
        assertFalse(camera.setFocus(CDCamera.CDFocus.fixed));
        // On the shadow's default parameters, setFocus reports false for both modes.
        assertFalse(camera.setFocus(CDCamera.CDFocus.auto));

        // parameters() is the object the shadow keeps, so this mode and the triggered flag are
        // what the library reads next. With them, auto succeeds and the camera is switched to
        // FOCUS_MODE_AUTO.
        parameters().setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        CDCamera.shared.triggeredAutoFocus = true;
        assertTrue(camera.setFocus(CDCamera.CDFocus.auto));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters().getFocusMode());
        assertEquals(CDCamera.CDFocus.auto, camera.getFocus());
    }

    @Test
    public void zoomRoundsUpToASupportedRatioWithinTheRange() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        // These keys reach the library through the shadow's stored parameters.
        parameters().set("zoom-supported", "true");
        parameters().set("max-zoom", "3");
        parameters().set("zoom-ratios", "100,125,150,200");

        // Of the four listed ratios, the test expects only 1 and 2 back.
        assertArrayEquals(new float[]{1f, 2f}, camera.getZoomRatios(), 0f);
        // 1.4 lies above 1.25 and rounds up to 1.5, which is ratio index 2. getZoom keeps the
        // requested 1.4, not 1.5.
        camera.setZoom(1.4f);
        assertEquals(2, parameters().getZoom());
        assertEquals(1.4f, camera.getZoom(), 0f);

        // 2.5 is above the largest ratio, 2.0, so the call is expected to change neither the index
        // nor the stored zoom.
        camera.setZoom(2.5f);
        assertEquals(2, parameters().getZoom());
        assertEquals(1.4f, camera.getZoom(), 0f);
    }

    @Test
    public void resolutionChoosesTheClosestPreviewSize() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        // This brings the list to three sizes: the shadow's own two plus 1920x1080.
        shadowOf(parameters()).addSupportedPreviewSize(1920, 1080);

        camera.setDecoderResolution(CDCamera.CDResolution.res1280x720);
        // 1280x720 lands on 640x480, while getResolution still reports the requested resolution,
        // not the size chosen.
        assertEquals(new Size(640, 480), camera.getPreviewSize());
        assertEquals(CDCamera.CDResolution.res1280x720, camera.getResolution());

        camera.setDecoderResolution(CDCamera.CDResolution.res1920x1080);
        assertEquals(new Size(1920, 1080), camera.getPreviewSize());
        assertEquals(3, camera.getSupportedPreviewSizes().size());
    }

    @Test
    public void imageRotationFollowsTheDisplay() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        assertEquals(90, camera.getImageRotation());

        WindowManager windowManager = (WindowManager) PrefUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Rotating the display by 90 degrees takes the expected rotation from 90 to 0, the
        // sensor's 90 less the display's 90.
        assertEquals(0, camera.getImageRotation());
    }

    @Test
    public void storedExposureIsClampedToTheRange() {
        // Sets the Context first so the value can be stored. The later setUp inside camera1()
        // leaves preferences alone, so the stored 20 survives.
        CameraFixture.setUp(true);
        PrefUtil.storeSettingsToPreferences("custom_exposure_comp_val", 20);
        CameraControl camera = CameraFixture.camera1();
        camera.startCamera();
        // The range is set after startCamera but before the surface exists, which is when the
        // stored value is applied.
        parameters().set("max-exposure-compensation", "12");
        parameters().set("min-exposure-compensation", "-12");
        assertArrayEquals(new int[]{-12, 12}, camera.getExposureCompensationRange());

        showPreview(camera);
        // The stored 20 is clamped to the top of the range, 12.
        assertEquals(12, parameters().getExposureCompensation());

        CDCamera.shared.setExposureCompensation(-3);
        // setExposureCompensation only records the value on CDCamera; applyExposureCompensation is
        // what pushes it to the camera.
        camera.applyExposureCompensation();
        assertEquals(-3, parameters().getExposureCompensation());
    }

    @Test
    public void sensitivityIsSetFromUpdateSensitivity() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();
        parameters().set("iso-values", "auto,100,400");
        assertEquals(Arrays.asList("auto", "100", "400"), camera.getSensitivityValues());

        CDCamera.shared.updateSensitivity("400");
        // The value given to updateSensitivity reaches the camera only through
        // setSensitivityBoost.
        camera.setSensitivityBoost();
        assertEquals("400", camera.getSensitivityBoostValue());
    }

    @Test
    public void whiteBalanceIsSetOnlyWhenEnabled() {
        CameraControl camera = CameraFixture.camera1();
        camera.openCamera();

        camera.setWhiteBalance(true, Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, parameters().getWhiteBalance());
        assertTrue(CDCamera.shared.whiteBalanceEnabled);

        camera.setWhiteBalance(false, Camera.Parameters.WHITE_BALANCE_SHADE);
        // A call with the flag false leaves the earlier DAYLIGHT mode in place but still clears
        // whiteBalanceEnabled.
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, parameters().getWhiteBalance());
        assertFalse(CDCamera.shared.whiteBalanceEnabled);
    }

    @Test
    public void videoCapturingStopsAndRestartsThePreview() {
        CameraControl camera = CameraFixture.camera1();
        // Before startCamera this call only records the flag.
        camera.setVideoCapturing(false);
        assertFalse(CDCamera.shared.getVideoCapturing());
        camera.startCamera();
        showPreview(camera);

        camera.setVideoCapturing(false);
        // Stopping is checked only after the background looper is idled, while the restart below
        // is checked at once.
        shadowOf(CDDecoder.shared.backgroundHandler.getLooper()).idle();
        assertFalse(shadowCamera().isPreviewing());
        assertFalse(CDCamera.shared.getVideoCapturing());

        camera.setVideoCapturing(true);
        assertTrue(shadowCamera().isPreviewing());
        assertTrue(CDCamera.shared.getVideoCapturing());
    }

    @Test
    public void scaleTypeIsOnlyForCameraX() {
        CameraControl camera = CameraFixture.camera1();

        assertNull(camera.getScaleType());
        // Camera1 has no scale type: the call returns null and logs once under the tag
        // getScaleType().
        assertEquals(1, ShadowLog.getLogsForTag("getScaleType()").size());
    }

    @Test
    public void frameListenersAreToldOfEachFrame() {
        previewing();
        AtomicInteger frames = new AtomicInteger();
        CDCamera.shared.frameListeners.add(frames::incrementAndGet);
        // Frames reach the listeners only while decoding is on.
        CDDecoder.shared.setDecoding(true);

        // Each frame is an empty 640x480 NV21 buffer, width times height times 3/2 bytes.
        shadowCamera().invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowCamera().invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Listeners are told on the main thread, so the main looper is idled before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, frames.get());
    }
}
