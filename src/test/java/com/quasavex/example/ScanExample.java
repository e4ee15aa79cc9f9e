package com.quasavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.quasavex.CDCamera;
import com.quasavex.CDDecoder;
import com.quasavex.CDLicense;
import com.quasavex.CameraControl;
import com.quasavex.CameraFixture;
import com.quasavex.utils.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The library's example: what an app does to scan, with Robolectric as the phone. Run it alone with
 * mvn -B test -Dtest=ScanExample -DlicenseKey=YOUR-KEY
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        // The phone: the app holds the camera permission, and there is one back camera.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        // The app.
        PrefUtil.setContext(app);
        CDLicense.shared.setCustomerID("ACME-42");
        CDLicense.shared.activateLicense(System.getProperty("licenseKey", ""),
                result -> System.out.println("licence: " + result.status + ": " + result.message));

        CDCamera.shared.setCameraApi(CDCamera.CDCameraApi.camera1);
        CameraControl camera = CDCamera.shared.cameraControl;
        camera.startCamera();
        System.out.println("camera open: " + camera.openCamera());
        System.out.println("preview view: " + camera.startCameraPreview().getClass().getSimpleName());

        CDDecoder.shared.setDecoderResultListener(
                (symbology, data) -> System.out.println("barcode: " + symbology + " " + data));
        CDDecoder.shared.setDecoding(true);
        System.out.println("decoding: " + CDDecoder.shared.getDecoding());

        // The phone hands the camera one frame with a QR code.
        CameraFixture.previewFrame(CameraFixture.barcodeFrame(BarcodeFormat.QR_CODE, "https://example.com", 200, 120));
        CameraFixture.idleThreads();
        System.out.println("frame handed on; barcodes reported above, if the licence is activated");
    }
}
