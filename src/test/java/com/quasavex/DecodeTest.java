/*
 * Feeds preview frames that hold generated barcodes through the Camera1 and Camera2 fixtures and
 * checks which decodes reach the listener. Each decode is added to results as "symbology data".
 * Setup turns on decoder settings 102 and 110 and the licence flag. The tests then vary decoding,
 * the licence, one symbology, the crop rectangle and the flow of frames. CDDecoder, CDLicense and
 * CDCamera are shared singletons, so state set in one test carries into the next unless it is
 * reset, as tearDown does for the licence.
 */
package com.quasavex;

import static com.quasavex.CameraFixture.barcodeFrame;
import static com.quasavex.CameraFixture.idleThreads;
import static com.quasavex.CameraFixture.previewFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.ImageReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Camera frames to decoded barcodes at the app's listener, behind the licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraShadows.Session.class, CameraShadows.FrameReader.class})
public class DecodeTest {

    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        NativeLib.instance.setConfigInteger(102, 1);
        NativeLib.instance.setConfigInteger(110, 1);
        // Setting the flag directly lets decoding run without going through licence activation.
        CDLicense.shared.activated = true;
        CDDecoder.shared.setDecoderResultListener((symbology, data) -> results.add(symbology + " " + data));
    }

    @After
    public void tearDown() {
        // CDLicense.shared outlives each test, so the flag is cleared to keep later tests from
        // decoding unlicensed.
        CDLicense.shared.activated = false;
    }

    // Only the x position varies between callers; the crop test moves the code sideways through
    // left.
    private static byte[] qrFrame(int left) throws WriterException {
        return barcodeFrame(BarcodeFormat.QR_CODE, "https://example.com/qr", left, 120);
    }

    /** Camera1 with its preview started and decoding on. */
    private static void scanning() {
        CameraControl camera = CameraFixture.camera1();
        camera.startCamera();
        camera.startCameraPreview();
        CDDecoder.shared.setDecoding(true);
    }

    @Test
    public void framesWithBarcodesReachTheListener() throws WriterException {
        scanning();
        previewFrame(qrFrame(200));
        idleThreads();
        previewFrame(barcodeFrame(BarcodeFormat.CODE_128, "CODE-128", 160, 180));
        idleThreads();

        // Each frame is idled through before the next is sent, so results arrive in frame order.
        assertEquals(Arrays.asList("qrCode https://example.com/qr", "code128 CODE-128"), results);
    }

    @Test
    public void nothingIsDecodedWithDecodingOffOrWithoutTheLicence() throws WriterException {
        scanning();
        CDDecoder.shared.setDecoding(false);
        previewFrame(qrFrame(200));
        idleThreads();

        CDDecoder.shared.setDecoding(true);
        CDLicense.shared.activated = false;
        previewFrame(qrFrame(200));
        idleThreads();

        assertEquals(Collections.emptyList(), results);
        // frameRequest back at 1 shows that neither frame left the decoder waiting on a decode.
        assertEquals(1, CDDecoder.shared.frameRequest);
    }

    @Test
    public void oneFrameIsDecodedPerRequest() throws WriterException {
        scanning();
        // Pausing the decode looper holds the first frame's decode, so frameRequest stays 0 and
        // the second frame arrives while the first is still pending.
        shadowOf(CDDecoder.shared.decodeHandler.getLooper()).pause();
        previewFrame(qrFrame(200));
        assertEquals(0, CDDecoder.shared.frameRequest);
        previewFrame(qrFrame(200));
        idleThreads();
        shadowOf(CDDecoder.shared.decodeHandler.getLooper()).unPause();

        // Only one result arrives: the second frame came while frameRequest was 0 and is not
        // decoded, and frameRequest returns to 1 once the held decode runs.
        assertEquals(1, results.size());
        assertEquals(1, CDDecoder.shared.frameRequest);
    }

    @Test
    public void aDisabledSymbologyIsNotDecoded() throws WriterException {
        scanning();
        // Entry 102 with value 0 stops the QR decode, so only the Code 128 frame gives a result.
        CDUtilities.applyConfigString("XXXX#102 0 1#YY");
        previewFrame(qrFrame(200));
        idleThreads();
        previewFrame(barcodeFrame(BarcodeFormat.CODE_128, "CODE-128", 160, 180));
        idleThreads();

        assertEquals(Collections.singletonList("code128 CODE-128"), results);
    }

    @Test
    public void onlyTheRegionOfInterestIsDecoded() throws WriterException {
        scanning();
        // A QR at x 360 lies outside 0 to 320 and gives nothing; the crop from 320 to 640 contains
        // it and gives one result.
        CDCamera.shared.setCropRect(0, 0, 320, 480);
        previewFrame(qrFrame(360));
        idleThreads();
        assertEquals(Collections.emptyList(), results);

        CDCamera.shared.setCropRect(320, 0, 640, 480);
        previewFrame(qrFrame(360));
        idleThreads();
        assertEquals(1, results.size());
    }

    @Test
    public void camera2FramesReachTheListener() throws WriterException {
        CameraControl camera = CameraFixture.camera2();
        CDDecoder.shared.setDecoding(true);

        // Primes the shadowed frame reader with a YUV image of the QR frame, which processImage is
        // expected to read from the reader it is given.
        CameraShadows.FrameReader.next = CameraFixture.yuvImage(qrFrame(200), 640, 480);
        ((CDCamera2) camera).processImage(ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 1));
        idleThreads();

        assertEquals(Collections.singletonList("qrCode https://example.com/qr"), results);
    }

    @Test
    public void saveBitmapPngWritesAPng() throws IOException {
        Application app = CameraFixture.setUp(true);
        CDCamera.shared.setCropRect(10, 20, 110, 70);
        CDUtilities.saveBitmapPng("frame", Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

        // The PNG goes into a subfolder of the external files dir, so the test lists directories
        // and expects exactly one.
        File[] folders = app.getExternalFilesDir(null).listFiles(File::isDirectory);
        assertEquals(1, folders.length);
        File file = new File(folders[0], "frame.png");
        byte[] signature = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
        // Every PNG file starts with byte 0x89 followed by "PNG", and these are the four bytes
        // compared.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
    }
}
