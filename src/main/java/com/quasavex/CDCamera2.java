/*
 * Drives one camera through the Camera2 API for a decoder: it opens a device matching the owner's
 * front or back position, shows its stream on a TextureView and feeds YUV frames from an
 * ImageReader to the shared decoder. Opening is asynchronous, so openCamera blocks on openLatch
 * until the state callback fires. The preview starts only once a device, a surface texture and a
 * chosen preview size all exist, and whichever arrives last reaches startCameraPreview through
 * startPreviewIfWanted. All camera settings live in one shared request builder that each setter
 * edits and then reissues as the repeating request. Frames pass from onImageAvailable under
 * cameraLock into processImage, which packs them into a Y plane plus interleaved chroma and posts
 * decoding to the decode thread; stopping closes the session and then the reader under the same
 * lock.
 */
package com.quasavex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import com.quasavex.internal.Debug;
import com.quasavex.utils.PrefUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CDCamera2 implements CameraControl {
	/**
	 * Set only in onConfigured and cleared on stop or on a failed request; most setters assume it
	 * is non-null and rely on their catch blocks when it is not.
	 */
	private CameraCaptureSession captureSession;
	private CameraDevice cameraDevice;
	private ImageReader imageReader;
	/**
	 * The one builder every setter edits; a change reaches the camera only when the builder is
	 * rebuilt and passed to setRepeatingRequest or capture. startCameraPreview replaces it, which
	 * drops any earlier settings.
	 */
	private CaptureRequest.Builder requestBuilder;

	/**
	 * Cached from SCALER_STREAM_CONFIGURATION_MAP when a camera is opened; tryConfigPreviewSize
	 * does nothing while it is null.
	 */
	private StreamConfigurationMap streamConfigs;
	/**
	 * Characteristics of the camera being opened or open; openCamera overwrites it for each id it
	 * inspects, and most query methods read it without a null check.
	 */
	private CameraCharacteristics characteristics;
	private CDCamera owner;

	private RelativeLayout previewLayout;
	private CameraPreview preview;

	/**
	 * Direct buffer handed to the decoder; reallocated only when the converted frame size changes,
	 * so the same buffer is reused across frames.
	 */
	private ByteBuffer frameBuffer;
	private byte[] frameData;

	/**
	 * previewRequested records that a caller wants a preview, while previewRunning records that
	 * one has been started; the pair lets late callbacks start a preview that was asked for
	 * earlier.
	 */
	private boolean previewRequested = false;
	private boolean previewRunning = false;
	/**
	 * Held while a frame is processed and while the ImageReader is closed, so the reader is never
	 * closed or replaced in the middle of processImage.
	 */
	private final Object cameraLock = new Object();
	private int previewOffsetX = 0; // (x,y) offset of preview from top-left of screen
	private int previewOffsetY = 0;
	private Size surfaceSize; // set by onSurfaceTextureAvailable
	private Size previewSize; // need to wait for layout resize
	/**
	 * Replaced with a fresh latch before every open attempt so the state callback counts down the
	 * latch the current opener waits on.
	 */
	private CountDownLatch openLatch = new CountDownLatch(1); // to wait for camera open
	private CameraManager cameraManager;

	public CDCamera2(CDCamera parent) {
		owner = parent;
		// Registered before setupPreview because tryConfigPreviewSize and the preview's onMeasure
		// pass owner.cameraControl to rotateSize.
		owner.cameraControl = this;
		setupPreview();
	}

	private void logAfModes() {
		try {
			// When the key is unsupported the array is null and the loop throws, which the catch
			// turns into a warning.
			int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			for (int mode : modes)
				Debug.debug("CDL.Camera2", "AF available mode: " + afModeName(mode));
		} catch (Exception e) {
			Debug.warn("CDL.Camera2", "CONTROL_AF_AVAILABLE_MODES not supported");
		}
	}

	private boolean isWorkaroundDevice() {
		// Returns true only for one exact model string; stopCameraPreview uses it to also release
		// the camera on the asynchronous stop path.
		String model = Build.MODEL;
		// Nexus 7
		if (model.equals("Nexus 7"))
			return true;

		// Nexus 5
		if (model.equals("Nexus 5"))
			return false;
		return false;
	}

	private float getMinFocusDistance() {
		return getMinFocusDistanceValue(characteristics);
	}

	private boolean isFixedFocusSupported() {
		return isFocusDistanceSupported(characteristics);
	}

	private void updateRepeatingRequest() {
		try {
			// Reissues the current builder with no capture callback, so results from this request
			// do not reach onCaptureResult.
			captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
		} catch (CameraAccessException e) {
			Debug.error("CDL.Camera2", "Error in modifyCaptureSession: " + e.getMessage());
			// A failed repeat leaves the session unusable, so it is dropped and previewRunning
			// cleared, letting a later startPreviewIfWanted build a new one.
			captureSession.close();
			captureSession = null;
			previewRunning = false;
		}
	}

	/**
	 * Reopens cameraReleased even when no device is open, so waiters in openCamera and
	 * releaseCamera are never left blocked.
	 */
	synchronized private void releaseCameraNow() {
		// Closing the device here blocks the calling thread; the stream map cached on the owner is
		// cleared with it so nothing reads sizes of a closed camera.
		Debug.debug("CDL.Camera2", "releaseCameraSynchronous()");
		if (cameraDevice != null) {
			Debug.debug("CDL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() starting");
			cameraDevice.close();
			Debug.debug("CDL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() finished");
			cameraDevice = null;
			owner.streamConfigurationMap = null;
		}
		Debug.debug("CDL.Camera2", "releaseCameraSynchronous: mCameraIsStopping.open()");
		// Opened whether or not a device was open, so a release that found nothing still unblocks
		// openCamera and later releaseCamera calls.
		owner.cameraReleased.open();
	}

	private void scheduleAutoFocus() {
		// One delayed run of autoFocusRunnable on the background handler; the runnable reschedules
		// itself while triggeredAutoFocus stays set.
		CDDecoder.shared.backgroundHandler.postDelayed(autoFocusRunnable, owner.autoFocusInterval);
	}

	private void setCenterFocus() {
		try {
			// The 500 by 500 region is in active-array pixels around the array centre; for an
			// array of 4000 by 3000 the centre is (2000, 1500) and the region starts at (1750,
			// 1250).
			Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			Point center = new Point(sensorArraySize.centerX(), sensorArraySize.centerY());
			Size size = new Size(500, 500);
			// A zero maximum means the device takes no AF regions, so nothing is set; a null array
			// size or count throws and only logs a warning.
			int maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
			if (maxRegions > 0) {
				MeteringRectangle centerRegion = new MeteringRectangle(center.x - size.getWidth() / 2, center.y - size.getHeight() / 2, size.getWidth(), size.getHeight(), 1);
				requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{centerRegion});
			}
		} catch (Exception e) {
			Debug.warn("CDL.Camera2", "Error in setCenterFocus: " + e.getMessage());
		}
	}

	private void setCenterMetering() {
		try {
			Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			// Unlike the focus version this checks the array size for null, and applies the same
			// centred 500 by 500 region to auto-exposure when the device accepts AE regions.
			if (sensorArraySize != null) {
				Point center = new Point(sensorArraySize.centerX(), sensorArraySize.centerY());
				Size size = new Size(500, 500);
				int maxRegionsAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
				if (maxRegionsAe > 0) {
					MeteringRectangle centerRegion = new MeteringRectangle(center.x - size.getWidth() / 2, center.y - size.getHeight() / 2, size.getWidth(), size.getHeight(), 1);
					requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{centerRegion});
				}
			}
		} catch (Exception e) {
			Debug.warn("CDL.Camera2", "Error in setCenterMetering(): " + e.getMessage());
		}
	}

	private void startPreviewIfWanted() {
		// Called from the surface and device callbacks; it starts a preview only if one was
		// requested and none is running, so repeated callbacks do not start a second session.
		if (previewRequested && !previewRunning) {
			startCameraPreview();
		}
	}

	private void stopPreviewSynchronous() {
		Debug.debug("CDL.Camera2", "stopCameraPreviewSynchronous()");
		// Cleared first so onConfigured for a session still being set up sees the stop and exits
		// without installing it.
		previewRunning = false;
		if (captureSession != null) {
			try {
				// abortCaptures is used only where CDDevice allows it; stopRepeating always
				// follows to end the repeating request before the session is closed.
				if (CDDevice.canAbortCaptures()) {
					Debug.debug("CDL.Camera2", "mCaptureSession.abortCaptures()");
					captureSession.abortCaptures();
				}
				captureSession.stopRepeating();
			} catch (CameraAccessException e) {
				Debug.error("CDL.Camera2", "Error in stopCameraPreviewSynchronous(): " + e.getMessage());
			}
			// The session is closed even if abort or stop failed, and the reference dropped so
			// later setters fall into their catch blocks instead of using a closed session.
			captureSession.close();
			captureSession = null;
		}
		// The reader is closed after the session so no new frames are queued into it, and under
		// cameraLock so a frame being processed finishes first.
		synchronized (cameraLock) {
			if (imageReader != null) {
				// ImageReader.close() blocks until onImageAvailable() exits
				imageReader.close();
				Debug.debug("CDL.Camera2", "mImageReader.close() finished");
				imageReader = null;
			}
		}
	}

	private void configureTransform(int viewWidth, int viewHeight) {
		Debug.debug("CDL.Camera2", "configureTransform(" + viewWidth + ", " + viewHeight + ")");
		// Without a view or a chosen preview size there is nothing to map, so the transform is
		// left as is until a later size or surface callback.
		if (preview == null || previewSize == null)
			return;
		int rotation = CDUtilities.getDisplayRotation();
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		// Width and height are swapped because in rotations 90 and 270 the buffer appears rotated
		// against the view.
		RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		// For rotations 0 and 180 the matrix stays identity, so setTransform resets any earlier
		// rotation.
		if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			// The larger ratio is used so the buffer covers the whole view, cropping the overflow
			// instead of leaving bars.
			float scale = Math.max(
					(float) viewHeight / previewSize.getHeight(),
					(float) viewWidth / previewSize.getWidth());
			matrix.postScale(scale, scale, centerX, centerY);
			// ROTATION_90 has value 1 and ROTATION_270 value 3, so the angle is 90 times (1 minus
			// 2) = -90 or 90 times (3 minus 2) = 90 degrees.
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
		}
		preview.setTransform(matrix);
	}

	private void setBestVideoStabilization(boolean useVideoStabilization) {
		try {
			if (useVideoStabilization) {
				int[] lensStabilizationModes =
						characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
				// The list always includes OFF, so more than one entry means some ON mode exists;
				// optical stabilisation is preferred and electronic is turned off alongside it.
				if (lensStabilizationModes.length > 1) {
					requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
					requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
					return;
				}
				int[] electronicStabilizationModes =
						characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
				// Electronic stabilisation is used only when no optical mode is available; if
				// neither exists the builder keeps whatever it had.
				if (electronicStabilizationModes.length > 1) {
					requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
					requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
				}
			} else {
				requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
				requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
			}
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in setBestVideoStabilization(" + useVideoStabilization + "): " + e.getMessage());
		}
	}


	private void checkFocusCalibration() {
		try {
			int focusDistCalibration =
					characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
			Debug.debug("CDL.Camera2", "LENS_INFO_FOCUS_DISTANCE_CALIBRATION " + focusDistCalibration);
			// An uncalibrated lens reports focus distances in unspecified units, so
			// diopter-to-inch conversions in this class are not exact on such devices.
			if (focusDistCalibration == CaptureRequest.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED)
				Debug.warn("CDL.Camera2", "Lens focus distance is uncalibrated!");
		} catch (Exception e) {
			Debug.warn("CDL.Camera2", "LENS_INFO_FOCUS_DISTANCE_CALIBRATION not supported");
		}
	}

	public float getExposureStep() {
		try {
			android.util.Rational rational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
			// On failure this returns 0, which applyExposureCompensation treats as no compensation
			// support.
			return rational.floatValue();
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in getExposureStep(): " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Creates the preview view and its layout once, installs the surface callbacks and opens the
	 * camera. openCamera throws on the background thread, so neither this nor the constructor may
	 * run there.
	 */
	void setupPreview() {
		// The view and its layout are created only once; a later call reuses them and only
		// reinstalls the listener and tries to open the camera again.
		if (preview == null) {
			preview = new CameraPreview(PrefUtil.getContext());
			if (previewLayout == null) {
				previewLayout = new RelativeLayout(PrefUtil.getContext());
				RelativeLayout.LayoutParams layoutParams =
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The preview goes in at index 0 with wrap-content size; onMeasure then sets its
				// real size from the preview size.
				previewLayout.addView(preview, 0, layoutParams);
			}
		}
		preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
				Debug.error("CDL.Camera2", "onSurfaceTextureAvailable " + width + " x " + height);
				// Records the surface size and tries to choose a preview size that depends on it,
				// then maps the buffer to the view and starts a requested preview.
				surfaceSize = new Size(width, height);
				tryConfigPreviewSize();
				configureTransform(width, height);
				startPreviewIfWanted();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
				Debug.error("CDL.Camera2", "onSurfaceTextureSizeChanged " + width + " x " + height);
				configureTransform(width, height);
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				Debug.error("CDL.Camera2", "onSurfaceTextureDestroyed");
				// Both sizes are cleared so a new surface triggers a fresh size choice; returning
				// true lets the TextureView release the surface texture itself.
				previewSize = null;
				surfaceSize = null;
				stopCameraPreview(owner.stopSynchronously);
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}
		});
		openCamera();
	}

	public boolean hasFixedExposure() {
		// The range array is either null or has two entries, so this is true exactly when the
		// device reports an exposure time range.
		return (getFixedExposureTimeRange() != null && getFixedExposureTimeRange().length == 2);
	}

	void tryConfigPreviewSize() {
		if (streamConfigs == null) {
			Debug.error("CDL.Camera2", "tryConfigPreviewSize(): mCameraConfigs is null!");
			return;
		}
		// Runs only when the surface size is known and no preview size is chosen yet;
		// setDecoderResolution and surface destruction clear previewSize to force a new choice.
		if (surfaceSize != null && previewSize == null) {
			Size decoderSize = owner.getDecoderSize();
			{
				// to get preview size,
				//  - rotate surface size by same amount as video frame
				//  - choose the supported size closest to the decoder size at the surface's aspect ratio
				Size rotatedSurfaceSize = CDUtilities.rotateSize(surfaceSize, owner.cameraControl);
				// Aspect is height over width of the rotated surface; getClosestPreviewSize flips
				// it to at most 1.
				double surfaceAspect = rotatedSurfaceSize.getHeight() * 1.0 / rotatedSurfaceSize.getWidth();
				previewSize = getClosestPreviewSize(
						streamConfigs.getOutputSizes(SurfaceTexture.class), decoderSize, surfaceAspect);
				if (previewSize != null) {
					// If no supported size was found the owner's preview dimensions fall back to
					// the decoder size, while previewSize stays null.
					owner.previewHeight = previewSize.getHeight();
					owner.previewWidth = previewSize.getWidth();
				} else {
					owner.previewHeight = decoderSize.getHeight();
					owner.previewWidth = decoderSize.getWidth();
				}

				// requestLayout is posted to the main thread so onMeasure runs again with the new
				// previewSize and resizes the view and crop rectangle.
				CDDecoder.shared.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						preview.requestLayout(); // will callback onMeasure()
					}
				});
			}
		}
	}

	/**
	 * Stops the preview, then closes the device either now or on the background thread, according
	 * to owner.stopSynchronously; the synchronous argument is only logged. cameraReleased stays
	 * closed from here until releaseCameraNow reopens it, and openCamera waits on that.
	 */
	@Override
	public synchronized void releaseCamera(boolean synchronous) {
		Debug.debug("CDL.Camera2", "releaseCamera(synchronous " + synchronous + ")");
		// The preview is stopped first so no session keeps using the device while it is closed.
		stopCameraPreview(owner.stopSynchronously);
		Debug.debug("CDL.Camera2", "releaseCamera(): mCameraIsStopping.block(1)");
		// If this 1 ms wait fails, an earlier release has closed cameraReleased and not yet
		// finished, so this call goes no further.
		if (!owner.cameraReleased.block(1)) {
			// camera already stopping
			Debug.info("CDL.Camera2", "releaseCamera(): releaseCamera() already pending");
			return;
		}
		// Closing the signal marks a release in progress; releaseCameraNow reopens it once the
		// device is closed.
		owner.cameraReleased.close();
		if (owner.stopSynchronously)
			releaseCameraNow();
		else {
			Debug.debug("CDL.Camera2", "releaseCamera(): runInBackground releaseCameraSynchronous()");
			// The device is then closed on the background thread and this call returns before the
			// close finishes.
			CDDecoder.shared.runInBackground(new Runnable() {
				public void run() {
					releaseCameraNow();
				}
			});
		}
	}

	@Override
	public void setFocusDistance(float distance) {
		try {
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
			requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
			captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
			captureSession.capture(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in Setting Focus Distance: " + e.getMessage());
		}
	}

	@Override
	public void setSensitivityBoost() {
		try {
			requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
			requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(owner.sensitivityBoost));
			captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in setSensitivityBoost(): " + e.getMessage());
		}
	}

	@Override
	public CDCamera.CDPosition getPosition() {
		return owner.position;
	}

	@Override
	public boolean openCamera() {
		Debug.debug("CDL.Camera2", "openCamera()");
		// A pending release holds cameraReleased closed, and waiting lets it finish before a new
		// open. After 5 s the open goes ahead anyway.
		if (!owner.cameraReleased.block(5000))
			Debug.error("CDL.Camera2", "openCamera(): Timeout waiting for camera to close!");
		// An already open device is reused, so repeated opens cost only the wait on
		// cameraReleased.
		if (cameraDevice != null)
			return true;  // already open
		// The open waits on openLatch below, which a state callback on the background handler
		// counts down; this guard refuses to run that wait on the background thread.
		if (Thread.currentThread() == CDDecoder.shared.backgroundThread)
			throw new RuntimeException("openCamera() called on background thread!");
		cameraManager = (CameraManager) PrefUtil.getContext().getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager == null) {
			return false;
		}
		try {
			String[] ids = cameraManager.getCameraIdList();
			// The first camera whose facing matches owner.position is opened and the method
			// returns after it; cameras with unknown facing are skipped.
			for (String id : ids) {
				characteristics = cameraManager.getCameraCharacteristics(id);
				Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (cameraFacing == null ||
						(owner.position == CDCamera.CDPosition.front && cameraFacing != CameraCharacteristics.LENS_FACING_FRONT) ||
						(owner.position == CDCamera.CDPosition.back && cameraFacing != CameraCharacteristics.LENS_FACING_BACK)
				) {
					continue;
				}

				int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
					Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is FULL");
				} else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
					Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LEGACY");
				} else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
					Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LIMITED");
				}

				// A new latch is created before openCamera so the onOpened of this attempt counts
				// down the latch awaited below.
				openLatch = new CountDownLatch(1);
				if (ActivityCompat.checkSelfPermission(PrefUtil.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					throw new SecurityException("Requires camera permission to be granted.");
				}
				// The open is asynchronous; streams and a preview size are set up meanwhile, and
				// the device is used only after the wait.
				cameraManager.openCamera(id, stateCallback, CDDecoder.shared.backgroundHandler);
				streamConfigs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				owner.streamConfigurationMap = streamConfigs;
				tryConfigPreviewSize();

				Debug.debug("CDL.Camera2", "Waiting for camera to open...");
				// The wait ends after 5 seconds even if no callback came; the result then depends
				// only on whether onOpened has stored a device.
				openLatch.await(5000, TimeUnit.MILLISECONDS);
				return cameraDevice != null;
			}
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in openCamera: " + e.getMessage());
		}
		// Reached when no camera matches the requested position or when listing or opening threw.
		return false;
	}

	@Override
	public int getImageRotation() {
		WindowManager windowManager = (WindowManager) PrefUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) {
			return 0;
		} else {
			// Display rotations are mapped to 0, 90, 180 or 270 degrees before being combined with
			// the sensor orientation.
			int rotation = windowManager.getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}
			// Needs characteristics, which openCamera or openCameraById sets.
			int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			Debug.debug("CDL.Camera2", "Camera rotation " + sensorOrientation);
			Debug.debug("CDL.Camera2", "Display rotation " + degrees);
			// Reverse device orientation for front camera
			if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
				// For a front camera with sensor 270 and display 0, (270 + 0) mod 360 = 270 and
				// the mirrored result is (360 - 270) mod 360 = 90; with display 90 it becomes 0.
				degrees = (sensorOrientation + degrees) % 360;
				return (360 - degrees) % 360;
			} else { // back-facing
				// For a back camera with sensor 90 and display 0 the result is (90 - 0 + 360) mod
				// 360 = 90; with display 270 it is 180.
				degrees = (sensorOrientation - degrees + 360) % 360;
			}
			return degrees;
		}
	}

	@Override
	public long[] getFixedExposureTimeRange() {
		try {
			// Bounds are in nanoseconds as reported by the camera; null means the device gives no
			// manual exposure range.
			android.util.Range<Long> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
			if (range == null)
				return null;
			return new long[]{range.getLower(), range.getUpper()};
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in getFixedExposureTimeRange(): " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean hasTorch() {
		// The system feature check comes first; only when it is false is FLASH_INFO_AVAILABLE read
		// from the current characteristics.
		return PrefUtil.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ||
				characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
	}

	@Override
	public CDCamera.CDFocus getFocus() {
		return owner.focus;
	}

	@Override
	public CDCamera.CDResolution getResolution() {
		return owner.resolution;
	}

	@Override
	public CDCamera.CDTorch getTorch() {
		return owner.torch;

	}

	@Override
	public int[] getExposureCompensationRange() {
		try {
			android.util.Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
			if (range == null)
				return null;
			// Bounds are in compensation steps, each worth getExposureStep in EV; null when the
			// key is absent.
			return new int[]{range.getLower(), range.getUpper()};
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in getExposureCompensationRange(): " + e.getMessage());
			return null;
		}
	}

	@Override
	public View getPreviewView() {
		// The layout normally exists from setupPreview; if not, a preview start is requested and
		// whatever layout it returns is used.
		if (previewLayout == null) {
			previewLayout = (RelativeLayout) startCameraPreview();
		}
		return previewLayout;
	}

	@Override
	public long getFixedExposureTime() {
		try {
			// Reads the exposure time last placed in the builder, not a value reported back by the
			// camera.
			if (hasFixedExposure())
				return requestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
			return 0;
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in getFixedExposureTime(): " + e.getMessage());
			return 0;
		}
	}

	@Override
	public Size getPreviewSize() {
		return previewSize;
	}

	@Override
	public void startCamera() {
		Debug.debug("CDL.Camera2", "startCamera()");
		// One more open attempt is made after a failure, and the method gives up only if that also
		// fails.
		if (!openCamera()) {
			Debug.error("CDL.Camera2", "startCamera(): could not start camera!");
			if (!openCamera())
				return;
		}
		try {
			// A still-capture builder is made only when none exists; startCameraPreview later
			// replaces it with a preview builder.
			if (requestBuilder == null)
				requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in startCameraPreview: " + e.getMessage());
			previewRunning = false;
		}
	}

	@Override
	public void applyExposureCompensation() {
		try {
			int lowEV = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
			int highEV = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper();
			float EVStep = getExposureStep();
			// A range of 0 to 0 or a non-positive step means the device does not support
			// compensation, so the builder is left unchanged.
			if ((highEV == 0 && lowEV == 0) || (EVStep <= 0))
				return;
			// AE is turned back on because setFixedExposureTime turns it off, and compensation
			// only applies while AE runs.
			requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			// The value is in steps, not EV; with a step of 1/3 a value of 3 shifts exposure by
			// one EV.
			requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, owner.exposureCompensation);
			captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in setExposureCompensation(): " + e.getMessage());
		}
	}

	@Override
	public List<Size> getSupportedPreviewSizes() {
		List<Size> previewSizes = new ArrayList<>();
		try {
			// Sizes are for SurfaceHolder outputs and copied into new Size objects; an empty list
			// is returned when the map is missing or throws.
			android.util.Size[] sizes = streamConfigs.getOutputSizes(SurfaceHolder.class);
			for (android.util.Size size : sizes) {
				previewSizes.add(new Size(size.getWidth(), size.getHeight()));
			}
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Could not retrieve the list of Camera2 preview sizes supported: " + e.getMessage());
		}

		return previewSizes;
	}

	/// Returns the zoom ratios from minimum to maximum
	@Override
	public float[] getZoomRatios() {
		if (characteristics == null)
			return null;
		try {
			// The minimum ratio is always 1 and the maximum is the device's maximum digital zoom;
			// setZoom turns a ratio into a centred crop.
			return new float[]{1f, characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)};
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in retrieving Zoom Ratios: " + e.getMessage());
			return null;
		}
	}


	@Override
	synchronized public View startCameraPreview() {
		Debug.debug("CDL.Camera2", "startPreview()");
		// Recorded before any early return so a surface or device callback can start the preview
		// later through startPreviewIfWanted.
		previewRequested = true;
		if (preview == null) {
			Debug.error("CDL.Camera2", "startPreview(): mCameraPreview is null!");
			preview = new CameraPreview(PrefUtil.getContext());
		}
		// Without a preview size the method tries to choose one and returns;
		// onSurfaceTextureAvailable calls back in once the surface exists.
		if (previewSize == null) {
			Debug.debug("CDL.Camera2", "startPreview(): camera preview size not yet known");
			tryConfigPreviewSize();
			return previewLayout;  // wait for surface(changed/create)()
		}
		if (preview.getSurfaceTexture() == null) {
			Debug.debug("CDL.Camera2", "startPreview(): surface texture not yet created");
			return previewLayout;  // wait
		}
		if (previewRunning) {
			Debug.debug("CDL.Camera2", "startPreview(): preview already started!");
			return previewLayout;
		}
		// Set before the session is created asynchronously, so a second call meanwhile returns
		// early instead of creating another session.
		previewRunning = true;

		try {

			// A fresh TEMPLATE_PREVIEW builder replaces any one startCamera made, so earlier
			// builder settings do not carry over.
			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

			SurfaceTexture texture = preview.getSurfaceTexture();

			Debug.debug("CDL.Camera2", "texture.setDefaultBufferSize(" + previewSize.getWidth() + ", " + previewSize.getHeight() + ");");
			// The texture buffer is sized to the chosen preview size so the camera writes frames
			// of that size into the view.
			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			final Surface surface = new Surface(texture);

			requestBuilder.addTarget(surface);

			final android.util.Size[] sizesYUV = streamConfigs.getOutputSizes(ImageFormat.YUV_420_888);
			// The preview size serves both as target and aspect; for a 1280 by 720 preview the
			// aspect is 0.5625 and the closest YUV size to that shape is picked.
			double surfaceAspect = previewSize.getHeight() * 1.0 / previewSize.getWidth();

			Size imageReaderSize = getClosestPreviewSize(sizesYUV, previewSize, surfaceAspect);
			// Without a YUV size the method returns with previewRunning still true and no session
			// created.
			if (imageReaderSize == null)
				return previewLayout;
			owner.imageReaderSize = imageReaderSize;
			// maxImages is 1, so each frame must be closed in processImage before the next one can
			// be acquired.
			imageReader = ImageReader.newInstance(imageReaderSize.getWidth(), imageReaderSize.getHeight(),
					ImageFormat.YUV_420_888, 1);
			// Frames are delivered on the background handler and reach processImage through
			// imageListener.
			imageReader.setOnImageAvailableListener(imageListener, CDDecoder.shared.backgroundHandler);
			requestBuilder.addTarget(imageReader.getSurface());

			Debug.debug("CDL.Camera2", "surfacePreviewSize(" + previewSize.getWidth() + ", " + previewSize.getHeight() + ");");
			Debug.debug("CDL.Camera2", "imageReaderSize(" + imageReaderSize.getWidth() + ", " + imageReaderSize.getHeight() + ");");

			Debug.debug("CDL.Camera2", "startCameraPreview(): Creating capture session");
			{
				CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
					@Override
					public void onConfigured(CameraCaptureSession session) {
						Debug.debug("CDL.Camera2", "onConfigured(CameraCaptureSession)");
						// The device may have been closed while the session was configuring, so
						// nothing is installed on a closed camera.
						if (cameraDevice == null) {
							Debug.debug("CDL.Camera2", "onConfigured(): exiting because mCameraDevice is null");
							return;
						}
						// A stop that happened during configuration clears previewRunning, and the
						// new session is then ignored.
						if (!previewRunning) {
							Debug.debug("CDL.Camera2", "onConfigured(): exiting because preview is stopped");
							return;
						}
						captureSession = session;
						try {
							// Minimum focus distance is in diopters; 0 means the lens cannot focus
							// manually.
							float minFocusDistance = getMinFocusDistance();
							Debug.debug("CDL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE " + minFocusDistance);

							checkFocusCalibration();

							logAfModes();
							// Focus, metering and stabilisation are written into the builder now
							// and sent with the repeating request below.
							setCenterFocus();
							setCenterMetering();
							setBestVideoStabilization(true);

							CDCamera.CDFocus focusType = owner.focus;

							// Only on and off change the flash mode; any other torch value leaves
							// the builder's default.
							switch (owner.torch) {
								case on:
									requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
									break;
								case off:
									requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
									break;
							}

							// setZoom and setWhiteBalance each reissue the repeating request
							// themselves, so the camera may briefly run on partly applied
							// settings.
							setZoom(owner.zoom);

							setWhiteBalance(owner.whiteBalanceEnabled, owner.whiteBalanceMode);


							Debug.info("Camera Running", "Camera2");

							if (owner.fixedExposureEnabled && hasFixedExposure()) {
								// The default exposure is the sum of the bounds divided by 3; with
								// bounds 1,000 and 10,000 ns it is 11,000 / 3 = 3,666 ns in
								// integer division.
								long midRangeExposure = (getFixedExposureTimeRange()[0] + getFixedExposureTimeRange()[1]) / 3;
								// A stored preference wins over the default, and the result is
								// clamped to the bounds inclusive before setFixedExposureTime
								// applies it.
								owner.fixedExposureTime = owner.preferences.getLong("custom_exposure_val", midRangeExposure);
								if (owner.fixedExposureTime <= getFixedExposureTimeRange()[0]) {
									owner.fixedExposureTime = getFixedExposureTimeRange()[0];
								} else if (owner.fixedExposureTime >= getFixedExposureTimeRange()[1]) {
									owner.fixedExposureTime = getFixedExposureTimeRange()[1];
								}
								setFixedExposureTime();
							} else {
								// Without fixed exposure the stored compensation is used, 0 when
								// none is saved, clamped to the device range and applied with AE
								// on.
								owner.exposureCompensation = owner.preferences.getInt("custom_exposure_comp_val", 0);
								// clamp the exposure compensation to the supported range
								if (owner.exposureCompensation <= getExposureCompensationRange()[0]) {
									owner.exposureCompensation = getExposureCompensationRange()[0];
								} else if (owner.exposureCompensation >= getExposureCompensationRange()[1]) {
									owner.exposureCompensation = getExposureCompensationRange()[1];
								}
								applyExposureCompensation();
							}

							// Triggered focus uses AUTO mode and the runnable's start and idle
							// triggers; the early return skips the fixed and continuous focus
							// setup below.
							if (owner.triggeredAutoFocus) {
								requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
								autoFocusRunnable.run();
								// This path passes captureCallback to the repeating request, so
								// every frame's result reaches onCaptureResult and its AF state
								// tracking.
								captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, CDDecoder.shared.backgroundHandler);
								captureSession.capture(requestBuilder.build(), captureCallback, CDDecoder.shared.backgroundHandler);
								return;
							} else if (focusType == CDCamera.CDFocus.fixed) {
								if (isFixedFocusSupported()) {
									requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
									Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF");
									// For 10 inches, 1 / (10 * 0.0254) = 3.94 diopters; the closer
									// distance of that and the lens minimum is used, so 2 inches
									// (19.7 diopters) on a lens limited to 10 diopters becomes 10
									// diopters, about 3.94 inches.
									float fixedFocusDistance = inchesToDiopters(owner.fixedFocusDistance);
									fixedFocusDistance = Math.min(fixedFocusDistance, minFocusDistance);
									double focusDistanceInches = diopterToInches(fixedFocusDistance);
									requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, fixedFocusDistance);
									Debug.debug("CDL.Camera2", "LENS_FOCUS_DISTANCE = " + fixedFocusDistance + " diopters (" + focusDistanceInches + " inches)");
								} else {
									// if fixed focus is not supported, fall back to auto
									focusType = CDCamera.CDFocus.auto;
								}
							}

							if (focusType == CDCamera.CDFocus.auto) {
								// Continuous picture focus is preferred over continuous video; if
								// neither is supported the AF mode stays as the template set it.
								if (isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
									requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
									Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_PICTURE");
								} else if (isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
									requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
									Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_VIDEO");
								}
							}

							// The repeating request has no callback; only the single capture after
							// it reports a result to captureCallback.
							captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
							captureSession.capture(requestBuilder.build(), captureCallback, CDDecoder.shared.backgroundHandler);

						} catch (CameraAccessException e) {
							Debug.error("CDL.Camera2", "Error in startCameraPreview: " + e.getMessage());
							// A failure after the session was stored drops it and clears
							// previewRunning so a later request can start a new session.
							captureSession.close();
							captureSession = null;
							previewRunning = false;
						}
					}

					@Override
					public void onConfigureFailed(CameraCaptureSession session) {
						Debug.error("CDL.Camera2", "onConfigureFailed(" + session + ")");
						// The failed session was never stored, so only the running flag is reset;
						// previewRequested stays set.
						previewRunning = false;
					}

					@Override
					public void onReady(CameraCaptureSession session) {
						Debug.debug("CDL.Camera2", "onReady(" + session + ")");
						super.onReady(session);
					}

					@Override
					public void onActive(CameraCaptureSession session) {
						Debug.debug("CDL.Camera2", "onActive(" + session + ")");
						super.onActive(session);
					}

					@Override
					public void onClosed(CameraCaptureSession session) {
						Debug.debug("CDL.Camera2", "onClosed(" + session + ")");
						super.onClosed(session);
					}
				};

				// The session gets both the preview surface and the reader surface, the same two
				// targets the builder was given.
				cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), callback, CDDecoder.shared.backgroundHandler);
			}
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in startCameraPreview: " + e.getMessage());
			previewRunning = false;
		}
		return previewLayout;
	}


	@Override
	public float[] getFocusDistanceRange() {
		try {

			float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

			// Values are diopters: 0 means focus at infinity and the upper value is the closest
			// focus the lens reaches.
			return new float[]{0, minFocusDistance};

		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in retrieving focus distance: " + e.getMessage());
			return null;
		}
	}

	@Override
	public float getZoom() {
		return owner.zoom;
	}

	@Override
	public void setFixedExposureTime() {
		try {
			// Exposure time applies only with AE off, so AE is switched off first;
			// applyExposureCompensation switches it back on.
			if (hasFixedExposure()) {
				requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
				requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, owner.fixedExposureTime);
				captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
			}
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in setFixedExposureTime(): " + e.getMessage());
		}
	}

	private boolean isAfModeSupported(int mode) {
		try {
			// A null mode list throws in the loop; the catch then falls through to report the mode
			// as unsupported.
			int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			for (int availableMode : modes)
				if (mode == availableMode) {
					Debug.debug("CDL.Camera2", "AF mode " + afModeName(availableMode) + " is supported");
					return true;
				}
		} catch (Exception e) {
			Debug.warn("CDL.Camera2", "CONTROL_AF_AVAILABLE_MODES not supported");
		}
		Debug.debug("CDL.Camera2", "AF mode " + afModeName(mode) + " is not supported");
		return false;
	}


	@Override
	public List<String> getConnectedCameras() {
		try {
			// Returns null on failure, for example before openCamera has set cameraManager.
			return Arrays.asList(cameraManager.getCameraIdList());
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in getConnectedCameras(): " + e.getMessage());
		}
		return null;
	}


	String afModeName(int mode) {
		if (mode == CameraCharacteristics.CONTROL_AF_MODE_OFF)
			return "CONTROL_AF_MODE_OFF";
		else if (mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO)
			return "CONTROL_AF_MODE_AUTO";
		else if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
			return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
		else if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
			return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
		else if (mode == CameraCharacteristics.CONTROL_AF_MODE_EDOF)
			return "CONTROL_AF_MODE_EDOF";
		else if (mode == CameraCharacteristics.CONTROL_AF_MODE_MACRO)
			return "CONTROL_AF_MODE_MACRO";
		else
			return "UNKNOWN";
	}

	@Override
	public synchronized void stopCameraPreview(boolean synchronous) {
		Debug.debug("CDL.Camera2", "stopCameraPreview(synchronous " + synchronous + ")");
		// Cleared before the running check so a preview requested but not yet started is cancelled
		// too.
		previewRequested = false;
		if (!previewRunning) {
			Debug.debug("CDL.Camera2", "stopCameraPreview: mPreviewStarted is false, returning");
			return;
		}
		previewRunning = false;
		// The synchronous path blocks until the session and reader are closed; the other path
		// returns at once and leaves that to the background thread.
		if (synchronous) {
			stopPreviewSynchronous();
		} else {
			Debug.debug("CDL.Camera2", "stopCameraPreview: runInBackground stopCameraPreviewSynchronous");
			CDDecoder.shared.runInBackground(new Runnable() {
				public void run() {
					stopPreviewSynchronous();
				}
			});
			// On the model matched by isWorkaroundDevice the camera is also released right after
			// an asynchronous stop.
			if (isWorkaroundDevice()) {
				releaseCamera(synchronous);
			}
		}
	}

	@Override
	public void openCameraById(int cameraId) {
		//stops the Preview and Releases the Camera for opening a different camera
		stopCameraPreview(false);
		releaseCamera(false);

		try {
			// The id is the numeric camera index turned into a string; its facing then updates
			// owner.position so later lookups match it.
			characteristics =
					cameraManager.getCameraCharacteristics(String.valueOf(cameraId));

			Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

			if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
				if (owner.position != CDCamera.CDPosition.back)
					owner.position = CDCamera.CDPosition.back;
			}
			if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
				if (owner.position != CDCamera.CDPosition.front)
					owner.position = CDCamera.CDPosition.front;
			}

			int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
			if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
				Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is FULL");
			} else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
				Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LEGACY");
			} else if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
				Debug.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LIMITED");
			}


			// As in openCamera, a fresh latch lets onOpened of this attempt wake the wait below;
			// the wait ends after 5 seconds and the result is not reported.
			openLatch = new CountDownLatch(1);
			if (ActivityCompat.checkSelfPermission(PrefUtil.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				throw new SecurityException("Requires camera permission to be granted.");
			}
			cameraManager.openCamera(String.valueOf(cameraId), stateCallback, CDDecoder.shared.backgroundHandler);
			streamConfigs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			owner.streamConfigurationMap = streamConfigs;
			tryConfigPreviewSize();
			Debug.debug("CDL.Camera2", "Waiting for camera to open...");
			openLatch.await(5000, TimeUnit.MILLISECONDS);
			return;
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in setCamera: " + e.getMessage());
		}
	}

	private boolean isFocusDistanceSupported(CameraCharacteristics characteristics) {
		try {
			int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
			// FULL devices always allow manual focus distance and LEGACY devices never do; for
			// other levels a positive minimum focus distance means the lens can focus manually.
			if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
				return true;  // always supported (though maybe only auto supported)
			if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
				return false;

			float minDistance = getMinFocusDistanceValue(characteristics);
			return minDistance > 0;
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in isFocusDistanceSupported: " + e.getMessage());

		}
		Debug.debug("CDL.Camera2", "Focus distance not supported");
		return false;
	}

	@Override
	public boolean isFocusSupported(CDCamera.CDFocus focusType) {
		// Fixed focus needs manual focus distance; auto needs any of the two continuous modes or
		// the triggered AUTO mode.
		if (focusType == CDCamera.CDFocus.fixed)
			return isFixedFocusSupported();
		else if (focusType == CDCamera.CDFocus.auto)
			return (isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ||
					isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) ||
					isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_AUTO));
		return false;
	}

	private void updateFocus(CDCamera.CDFocus focusType) {
		//Requested Focus Type
		try {
			if (focusType == CDCamera.CDFocus.fixed) {
				if (isFixedFocusSupported()) {
					float minFocusDistance = getMinFocusDistance();
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
					Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF");
					// Same conversion and clamp as in onConfigured: inches become diopters and
					// anything closer than the lens minimum is limited to it.
					float fixedFocusDistance = inchesToDiopters(owner.fixedFocusDistance);
					fixedFocusDistance = Math.min(fixedFocusDistance, minFocusDistance);
					double focusDistanceInches = diopterToInches(fixedFocusDistance);
					requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, fixedFocusDistance);
					Debug.debug("CDL.Camera2", "LENS_FOCUS_DISTANCE = " + fixedFocusDistance + " diopters (" + focusDistanceInches + " inches)");
				} else {
					// if fixed focus is not supported, fall back to auto
					focusType = CDCamera.CDFocus.auto;
				}
			}

			if (focusType == CDCamera.CDFocus.auto) {
				if (isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
					Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_PICTURE");
				} else if (isAfModeSupported(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
					Debug.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_VIDEO");
				}
			}

			// The new AF mode takes effect only through this repeating request; with no session
			// the call throws and only logs.
			captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in update Camera focus: " + e.getMessage());
		}
	}

	public boolean hasCamera(CDCamera.CDPosition position) {
		try {
			// Scans every camera id, not only the open one, and returns true at the first one
			// facing the asked side; any error gives false.
			String[] ids = cameraManager.getCameraIdList();
			for (String id : ids) {
				CameraCharacteristics myCharacteristics = cameraManager.getCameraCharacteristics(id);
				Integer cameraFacing = myCharacteristics.get(CameraCharacteristics.LENS_FACING);
				if (cameraFacing == null)
					continue;
				if (position == CDCamera.CDPosition.front) {
					if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT)
						return true;
				} else if (position == CDCamera.CDPosition.back) {
					if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK)
						return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}


	@Override
	public boolean isFocusDistanceValid(float distance) {
		try {

			float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

			// Distances are diopters, so 0 (infinity) up to the lens minimum focus distance, both
			// inclusive, are accepted.
			if (distance >= 0 && distance <= minFocusDistance)
				return true;
			return false;

		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in retrieving focus distance: " + e.getMessage());
			return false;
		}
	}


	@Override
	public ArrayList<String> getSensitivityValues() {

		//Get camera ISO sensitivity range


		try {
			// The ISO bounds are returned as two strings, lower first; null when the key is absent
			// or reading it fails.
			android.util.Range<Integer> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
			if (range == null)
				return null;
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(range.getLower().toString());
			stringList.add(range.getUpper().toString());
			return stringList;
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in retrieving ISO values: " + e.getMessage());
			return null;
		}

	}


	@Override
	public PreviewView.ScaleType getScaleType() {

		//Only for CameraX

		Log.w("getScaleType()", "Scaling can only be used with cameraX api");
		// Scale types belong to another camera backend; here the call only logs and gives null.
		return null;
	}

	CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureProgressed(CameraCaptureSession session,
										CaptureRequest request,
										CaptureResult partialResult) {
			Debug.debug("CDL.Camera2", "onCaptureProgressed");
			super.onCaptureProgressed(session, request, partialResult);
			// Partial results pass total 0, so only their AF state is read; the exposure values
			// are read from complete results only.
			onCaptureResult(partialResult, 0);
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session,
									   CaptureRequest request,
									   TotalCaptureResult result) {
			Debug.debug("CDL.Camera2", "onCaptureCompleted");
			super.onCaptureCompleted(session, request, result);
			// Complete results pass total 1, which also copies ISO, exposure time and compensation
			// into the AGC counters and the owner.
			onCaptureResult(result, 1);
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session,
									CaptureRequest request,
									CaptureFailure failure) {
			Debug.debug("CDL.Camera2", "onCaptureFailed");
			super.onCaptureFailed(session, request, failure);
		}

		@Override
		public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
			Debug.debug("CDL.Camera2", "onCaptureSequenceAborted");
			super.onCaptureSequenceAborted(session, sequenceId);
		}

		@Override
		public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
			Debug.debug("CDL.Camera2", "onCaptureSequenceCompleted");
			super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
		}

		@Override
		public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
			Debug.debug("CDL.Camera2", "onCaptureStarted");
			super.onCaptureStarted(session, request, timestamp, frameNumber);
		}
	};

	private void onCaptureResult(CaptureResult result, int total) {
		if (total == 1) {
			// Unboxing a missing ISO, exposure time or compensation value throws here, which would
			// end this callback early.
			AgcCounters aec = AgcCounters.getInstance();
			// Get the current ISO value
			aec.sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
			owner.updateSensitivity(String.valueOf(aec.sensitivity));
			aec.exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
			owner.updateExposureTime(aec.exposureTime);
			aec.exposureCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
			owner.setExposureCompensation(aec.exposureCompensation);
		}
		if (result.get(CaptureResult.CONTROL_AF_STATE) != null) {
			int afState = result.get(CaptureResult.CONTROL_AF_STATE);
			// State changes are logged once each, but INACTIVE is handled on every result so
			// triggered focus can be restarted while the camera stays idle.
			if (afState != lastAfState || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
				lastAfState = afState;
				if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
					Debug.debug("CDL.Camera2", "afState " + afState + " active scan");
				else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
					// Any settled state clears autoFocusPending, which lets autoFocusRunnable send
					// its next trigger.
					owner.autoFocusPending = false;
					Debug.debug("CDL.Camera2", "afState " + afState + " focused locked");
				} else if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
					owner.autoFocusPending = false;
					// Only in AUTO mode is a new scan started from INACTIVE, since the continuous
					// modes focus without triggers.
					int afMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
					if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO)
						autoFocusRunnable.run();
					Debug.debug("CDL.Camera2", "afState " + afState + " inactive");
				} else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
					owner.autoFocusPending = false;
					Debug.debug("CDL.Camera2", "afState " + afState + " not focused locked");
				} else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
					owner.autoFocusPending = false;
					Debug.debug("CDL.Camera2", "afState " + afState + " passive focused");
				} else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)
					Debug.debug("CDL.Camera2", "afState " + afState + " passive scan");
				else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)
					Debug.debug("CDL.Camera2", "afState " + afState + " passive unfocused");
				else {
					Debug.debug("CDL.Camera2", "afState " + afState + " ?");
				}
			}
		}
	}

	@Override
	public void setZoom(float zoom) {
		try {
			// The ratio is stored even if applying it fails, so onConfigured can apply it again
			// when a session exists.
			owner.zoom = zoom;
			Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			if (rect != null) {
				// For an active array of (0, 0, 4000, 3000) and zoom 2, the crop is 2000 by 1500
				// at (1000, 750), ending at (3000, 2250).
				int innerWidth = (int) (rect.right / zoom);
				int innerHeight = (int) (rect.bottom / zoom);
				int innerX = (rect.right - innerWidth) / 2;
				int innerY = (rect.bottom - innerHeight) / 2;
				Rect newRect = new Rect(innerX, innerY, innerX + innerWidth, innerY + innerHeight);
				requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
				// A zoom below 1 gives a crop larger than the array, which the camera must handle;
				// a zero zoom divides by zero in float and casts to the largest int.
				captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
			}
		} catch (Exception e) {
			if (requestBuilder == null) {
				Debug.error("CDL.Camera2", "Preview not ready to zoom");
			} else {
				Debug.error("CDL.Camera2", "Error in setting Camera Zoom: " + e.getMessage());
			}
		}
	}

	int awbModeValue(String mode) {
		// Mode names are matched exactly; any other string, including an unknown one, maps to
		// AUTO.
		if (mode.equals("CONTROL_AWB_MODE_OFF"))
			return CaptureRequest.CONTROL_AWB_MODE_OFF;
		if (mode.equals("CONTROL_AWB_MODE_AUTO"))
			return CaptureRequest.CONTROL_AWB_MODE_AUTO;
		if (mode.equals("CONTROL_AWB_MODE_INCANDESCENT"))
			return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
		if (mode.equals("CONTROL_AWB_MODE_FLUORESCENT"))
			return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
		if (mode.equals("CONTROL_AWB_MODE_WARM_FLUORESCENT"))
			return CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
		if (mode.equals("CONTROL_AWB_MODE_DAYLIGHT"))
			return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
		if (mode.equals("CONTROL_AWB_MODE_CLOUDY_DAYLIGHT"))
			return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
		if (mode.equals("CONTROL_AWB_MODE_TWILIGHT"))
			return CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
		if (mode.equals("CONTROL_AWB_MODE_SHADE"))
			return CaptureRequest.CONTROL_AWB_MODE_SHADE;
		return CaptureRequest.CONTROL_AWB_MODE_AUTO;
	}

	public void setWhiteBalance(boolean onOff, String value) {
		try {
			// Disabling only clears the owner's flag; the AWB mode already in the builder stays as
			// it was.
			if (!onOff) {
				owner.whiteBalanceEnabled = false;
				return;
			}
			owner.whiteBalanceEnabled = true;
			owner.whiteBalanceMode = value;
			requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbModeValue(value));
			captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
			// The AWB change reissues the repeating request, so triggered focus is scheduled again
			// afterwards.
			if (owner.triggeredAutoFocus)
				scheduleAutoFocus();
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in setting the White Balance: " + e.getMessage());
		}
	}

	@Override
	public void setPosition(CDCamera.CDPosition position) {
		// A position with no matching camera leaves the current camera untouched.
		if (!hasCamera(position))
			return;
		if (owner.position == position) {
			owner.position = position;
			return;
		}
		CDDecoder decoder = CDDecoder.shared;
		// Decoding and preview state are saved before stopping so they can be restored on the new
		// camera.
		boolean wasDecoding = decoder.getDecoding();
		boolean wasPreviewing = previewRequested || previewRunning;
		decoder.setDecoding(false);
		// The stop and release are both synchronous so the device is closed before openCamera
		// picks the camera for the new position.
		stopCameraPreview(true);
		releaseCameraNow();
		owner.position = position;
		// Preview and decoding are restored only if the new camera opened; otherwise both stay
		// off.
		if (openCamera()) {
			if (wasPreviewing) {
				startCameraPreview();
			}
			if (wasDecoding) {
				decoder.setDecoding(true);
			}
		}
	}

	private float getMinFocusDistanceValue(CameraCharacteristics characteristics) {
		try {
			// A missing key unboxes null and throws; 0 is then returned, which
			// isFocusDistanceSupported reads as no manual focus.
			return characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		} catch (Exception e) {
			Debug.warn("CDL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE not supported");
			return 0;
		}
	}

	@Override
	public boolean setFocus(CDCamera.CDFocus focusType) {
		Debug.debug("CDL.Camera2", "cameraV2 setFocus(" + focusType + ")");
		// Unsupported types leave owner.focus and the builder unchanged and return false.
		if (isFocusSupported(focusType)) {
			owner.focus = focusType;
			updateFocus(focusType);
			return true;
		}

		return false;
	}

	@Override
	public void setTorch(CDCamera.CDTorch onOff) {
		Debug.debug("CDL.Camera2", "setTorch(" + onOff + ")");
		owner.torch = onOff;
		// Without a session only the owner's value changes; onConfigured writes it into the
		// builder when a session is set up.
		if (captureSession != null) {
			switch (onOff) {
				case on:
					requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
					break;
				case off:
					requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					break;
			}

			// The new flash mode is sent at once only while video is capturing; otherwise it waits
			// in the builder for the next request.
			if (owner.getVideoCapturing()) {
				updateRepeatingRequest();
			}
		}
	}

	@Override
	public void setVideoCapturing(boolean onOff) {
		// Stopping aborts and stops repeating but keeps the session open; videoCapturing is
		// cleared only if that succeeded.
		if (!onOff && captureSession != null) {
			try {
				if (CDDevice.canAbortCaptures()) {
					Debug.debug("CDL.Camera2", "mCaptureSession.abortCaptures()");
					captureSession.abortCaptures();
				}
				captureSession.stopRepeating();
				owner.videoCapturing = false;
			} catch (CameraAccessException e) {
				Debug.error("CDL.Camera2", "Error in setVideoCapturing: " + e.getMessage());
			}
		}
		if (onOff) {
			// Starting first makes sure the camera is open and a builder exists, then reissues the
			// builder if a session is already configured.
			startCamera();
			if (captureSession != null) {
				try {
					captureSession.setRepeatingRequest(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
					owner.videoCapturing = true;
				} catch (CameraAccessException e) {
					Debug.error("CDL.Camera2", "Error in setVideoCapturing: " + e.getMessage());
					captureSession.close();
					captureSession = null;
					previewRunning = false;
				}
			}
		}
	}

	@Override
	public void setDecoderResolution(CDCamera.CDResolution resolution) {
		Debug.debug("CDL.Camera2", "setDecoderResolution(" + resolution + ")");
		// A changed resolution clears previewSize so the next tryConfigPreviewSize picks a size
		// for the new decoder size.
		if (owner.resolution != resolution) {
			previewSize = null;
		}
		owner.resolution = resolution;
	}

	private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Debug.verbose("CDL.Camera2", "onImageAvailable(ImageReader)");
			try {
				// The lock keeps stopPreviewSynchronous from closing the reader while this frame
				// is being processed.
				synchronized (cameraLock) {
					processImage(reader);
					// Listeners are notified a second time 300 ms later, and then only if video is
					// still capturing at that moment.
					if (owner.frameListeners != null && owner.frameListeners.size() > 0)
						try {
							Handler h = new Handler(Looper.getMainLooper());

							h.postDelayed(
									() -> {
										if (owner.getVideoCapturing()) {
											FrameListener.notifyListeners(owner.frameListeners);
										}
									},
									300L);
						} catch (Exception e) {
							Debug.error("CDL.Camera2", e.getMessage());
						}
				}
			} catch (Exception e) {
				Debug.error("CDL.Camera2", "Error in onPreviewFrame: " + e.getMessage());
			} catch (Error e) {
				Debug.error("CDL.Camera2", "Error in onPreviewFrame: " + e.getMessage());
			}
		}
	};

	private byte[] convertImageToBytes(Image image) {
		Rect crop = image.getCropRect();
		int w = crop.width(); /* active area width */
		int h = crop.height(); /* active area height */
		int format = image.getFormat(); /* YUV_420_888 */
		Image.Plane[] planes = image.getPlanes(); /* [Y,U,V]; row stride =>
		includes padding bytes
		*/
		byte[] channel = new byte[w * h * ImageFormat.getBitsPerPixel(format) / 8];
		int offset = 0;
		int step = 1;
		// buffer to store row data from planes
		// larger than needed (to account for padding)
		byte[] rowData = new byte[planes[0].getRowStride()];

		for (int i = 0; i < planes.length; i++) {
			switch (i) {
				case 0: // Y
					offset = 0;
					step = 1;
					break;
				case 1: // U
					// V bytes go at even positions and U bytes at odd positions after the Y plane,
					// each written every second byte, giving one interleaved V then U chroma
					// block.
					offset = w * h + 1;
					step = 2;
					break;
				case 2: // V
					offset = w * h;
					step = 2;
					break;
			}
			ByteBuffer buffer = planes[i].getBuffer();
			int rowStride = planes[i].getRowStride();
			int pixelStride = planes[i].getPixelStride();
			// Size of channel sub-sampled by 2 for U,V
			int subSampling = (i == 0) ? 1 : 2;
			int rowLen = w / subSampling;
			int numRows = h / subSampling;
			// start offset of the channel
			buffer.position((crop.top / subSampling) * rowStride +
					(crop.left / subSampling) * pixelStride);

			for (int row = 0; row < numRows; row++) {
				// Only up to the last sample of a row is read; for 320 samples with pixel stride 2
				// that is 1 + 2 * 319 = 639 bytes, which stays within a last row that may be
				// shorter than the stride.
				int bytesToTransfer = 1 + pixelStride * (rowLen - 1);
				// Packed Y rows are copied straight into place; strided or interleaved rows go
				// through rowData and are picked out one sample at a time.
				if (pixelStride == 1 && step == 1) { // can copy entire row
					buffer.get(channel, offset, rowLen);
					offset += rowLen;
				} else { // transfer using row buffer
					buffer.get(rowData, 0, bytesToTransfer);
					// copy from sparse rowData to packed channel
					for (int col = 0; col < rowLen; col++) {
						channel[offset] = rowData[col * pixelStride];
						offset += step;
					}
				}
				// The skip to the next row is left out after the last row, whose padding may not
				// exist in the buffer.
				if (row < numRows - 1) {
					buffer.position(buffer.position() + rowStride - bytesToTransfer);
				}
			}

		}
		return channel;
	}

	void processImage(ImageReader reader) {
		Debug.verbose("CDL.Camera2", "cameraV2 onPreviewFrame()");
		Image image = null;
		try {
			// With maxImages 1 this fails if the previous image was not closed; the frame is then
			// skipped.
			image = reader.acquireNextImage();
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Could not acquire image: " + e.getMessage());
			return;
		}
		final CDDecoder decoder = CDDecoder.shared;
		// The image is closed before dropping so the reader can deliver the next frame.
		if (!decoder.getDecoding()) {
			image.close();
			Debug.verbose("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disable");
			return;
		}

		if (owner.frameListeners != null && owner.frameListeners.size() > 0)
			try {
				Handler h = new Handler(Looper.getMainLooper());

				h.post(
						() -> {
							FrameListener.notifyListeners(owner.frameListeners);
						});
			} catch (Exception e) {
				Debug.error("CDL.Camera2", e.getMessage());
			}

		Size imageSize = new Size(image.getWidth(), image.getHeight());

		Debug.debug("CDL.Camera2", "width:" + imageSize.getWidth() + ", height:" + imageSize.getHeight());

		frameData = convertImageToBytes(image);

		// A direct buffer is made only when none exists or the frame size changed, so frames of
		// equal size reuse it.
		if (frameBuffer == null || frameBuffer.capacity() != frameData.length)
			frameBuffer = ByteBuffer.allocateDirect(frameData.length);
		// The converted bytes are copied into the shared buffer only when the decoder has asked
		// for a frame, and rewound so the decoder reads from the start.
		if (decoder.frameRequest == 1) {
			frameBuffer.rewind();
			frameBuffer.put(frameData);
			frameBuffer.rewind();
		}
		// The image is closed right after conversion, before decoding, so the reader is free
		// again.
		image.close();

		if (!decoder.getDecoding()) {
			Debug.verbose("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disable");
			return;
		}
		CDCamera cam = CDCamera.shared;
		// In either AGC mode every frame reaching this point is counted; the second mode also
		// keeps its own count.
		if (cam.getAGCMode() == CDCamera.CDAGCMode.MODE1) {
			AgcCounters accumulators = AgcCounters.getInstance();
			accumulators.frameCount += 1;
			Log.e("CDL.Camera2", "agc camera iso count:" + accumulators.frameCount);
		}
		if (cam.getAGCMode() == CDCamera.CDAGCMode.MODE2) {
			AgcCounters accumulators = AgcCounters.getInstance();
			accumulators.frameCount += 1;
			accumulators.mode2FrameCount += 1;
		}
		if (decoder.frameRequest == 1) {
			// The request is cleared before decoding is posted, so later frames do not overwrite
			// the buffer until the decoder asks again.
			decoder.frameRequest = 0;


			if (owner.autoFocusResetByCount) {
				// The counter only grows here, so once 20 requested frames have passed every later
				// requested frame triggers a new AUTO focus scan.
				if (owner.autoFocusFrameCount >= 20) {
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
					autoFocusRunnable.run();
					try {
						captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, CDDecoder.shared.backgroundHandler);
						captureSession.capture(requestBuilder.build(), captureCallback, CDDecoder.shared.backgroundHandler);
					} catch (Exception e) {
						Debug.verbose("CDL.Camera2", "onPreview Frame error in Autofocus reset by count");
					}
				}
				owner.autoFocusFrameCount += 1;
			}
			// The decode thread is started lazily on the first frame that needs decoding.
			if (decoder.decodeHandler == null) {
				decoder.startDecodeThread();
			}
			decoder.decodeHandler.post(new Runnable() {
				public void run() {
					CDDecoder decoder = CDDecoder.shared;
					if (!decoder.getDecoding()) {
						Debug.verbose("CDL.Camera2", "onPreviewFrame2 dropping frame while decoding is disable");
						return;
					}
					if (decoder.getDecoding())
						decoder.decodeFrame(frameBuffer, imageSize.getWidth(), imageSize.getHeight(), imageSize.getWidth());
				}
			});
		}
	}

	private Size getClosestPreviewSize(android.util.Size[] previewSizes, Size dispSize, double surfaceAspect) {
		Debug.debug("CDL.Camera2", "getClosestPreviewSize(" + dispSize + ", " + surfaceAspect + ")");
		if (previewSizes == null || previewSizes.length == 0 || dispSize == null)
			return null;
		// Aspects above 1 are inverted so the target is always computed as a landscape shape.
		if (surfaceAspect > 1.0) { // make sure aspect <= 1.0
			Debug.error("CDL.Camera2", "getClosestPreviewSize: aspect ratio > 1!");
			surfaceAspect = 1.0 / surfaceAspect;
		}
		int targetArea = dispSize.getWidth() * dispSize.getHeight();
		// The target keeps the given area at the given aspect: for 1280 by 720 and aspect 0.5625,
		// sqrt(921,600 * 0.5625) = 720 high and 720 / 0.5625 = 1280 wide.
		int targetHeight = (int) Math.sqrt(targetArea * surfaceAspect);
		int targetWidth = (int) (targetHeight / surfaceAspect);

		return findClosestSize(previewSizes, targetWidth, targetHeight);
	}

	private android.util.Size findClosestSize(android.util.Size[] previewSizes, int width, int height) {
		Debug.debug("CDL.Camera2", "getClosestPreviewSize(" + width + ", " + height + ")");
		if (previewSizes == null || previewSizes.length == 0)
			return null;
		android.util.Size closest = null;
		double minDist = Double.MAX_VALUE;
		for (android.util.Size size : previewSizes) {
			// find closest dimensions:
			double dist = Math.abs(size.getHeight() - height) + Math.abs(size.getWidth() - width);
			if (dist < minDist) {
				closest = size;
				minDist = dist;
			}
		}
		if (closest == null)
			return null;
		Debug.verbose("CDL.Camera2", "getClosestPreviewSize returns size " + closest.getWidth() + " x " + closest.getHeight());
		// A new Size with the same dimensions is returned rather than the array entry.
		return new android.util.Size(closest.getWidth(), closest.getHeight());
	}

	@Override
	public String getSensitivityBoostValue() {
		try {
			Integer res = requestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
			// When the builder holds no ISO value the Integer is null and the result is the string
			// "null".
			return String.valueOf(res);
		} catch (Exception e) {
			Debug.error("CDL.Camera2", "Error in getSensitivityBoostValue(): " + e.getMessage());
			return "";
		}
	}

	@Override
	public void setScaleType(PreviewView.ScaleType scaleType) {
		// Only logs, since scale types are not used by this backend.
		Log.w("setScaleType()", "Scaling can only be used with cameraX api");
	}

	public class CameraPreview extends TextureView {

		private CameraPreview(Context context) {
			super(context);
			Debug.debug("CDL.CameraPreview", "CameraPreview(Context)");
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Debug.debug("CDL.CameraPreview", "onMeasure()");
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			Debug.debug("CDL.CameraPreview", "onMeasure(): super-measured size: " + w + " x " + h);
			// adjust view for exact aspect ratio:
			Size displaySize = CDUtilities.rotateSize(previewSize, owner.cameraControl);
			if (displaySize != null) {
				int dispW = displaySize.getWidth();
				int dispH = displaySize.getHeight();
				Debug.debug("CDL.CameraPreview", "onMeasure(): camera image size: " + dispW + " x " + dispH);
				int finalW = w;
				int finalH = h;
				// The view is enlarged along one side to fill the space at the image aspect: for
				// 1080 by 2000 space and a 720 by 1280 image, 1080 * 1280 < 2000 * 720, so the
				// width becomes 2000 * 720 / 1280 = 1125.
				if (w * dispH < h * dispW)
					finalW = h * dispW / dispH;
				else
					finalH = w * dispH / dispW;
				setMeasuredDimension(finalW, finalH);
				Debug.debug("CDL.CameraPreview", "onMeasure: window final size: " + finalW + " x " + finalH);

				//  set cropping region:
				float offsetX = (w - finalW) / 2.0f;
				float offsetY = (h - finalH) / 2.0f;
				previewOffsetX = (int) -offsetX;
				previewOffsetY = (int) -offsetY;
				Debug.debug("CDL.CameraPreview", String.format(Locale.getDefault(), "onMeasure: offset %f %f", offsetX, offsetY));
				setTranslationX(offsetX);
				setTranslationY(offsetY);

				// setCroppingRect():
				double scalePreview = dispH * 1.0 / finalH;
				Rect rect = new Rect(
						(int) (-offsetX * scalePreview),
						(int) (-offsetY * scalePreview),
						(int) ((w - offsetX) * scalePreview),
						(int) ((h - offsetY) * scalePreview));

				// The rectangle is rotated back into sensor image orientation before the owner
				// stores it as the crop region.
				rect = CDUtilities.rotateRect(rect, owner.cameraControl);
				owner.setCropRect(rect.left, rect.top, rect.right, rect.bottom);
			}
		}
	}

	/**
	 * Convert a distance in inches to diopters
	 */
	private float inchesToDiopters(double dist) {
		// 10 inches is 0.254 m, so this returns 1 / 0.254 = 3.94 diopters; a distance of 0 gives
		// infinity.
		return (float) (1 / (dist * 0.0254));
	}

	private double diopterToInches(float diopter) {
		// convert from diopters to inches
		return 1 / diopter / 0.0254;
	}

	/**
	 * Starts one AF scan unless one is pending. While triggeredAutoFocus is set, it then reposts
	 * itself after owner.autoFocusInterval. It does nothing until a request exists and the preview
	 * is running.
	 */
	private Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			Debug.debug("CDL.Camera2", "doAutoFocus.run()");
			// With no builder or a stopped preview nothing is sent and no repeat is scheduled, so
			// the chain of repeats ends there.
			if (requestBuilder == null || !previewRunning)
				return;
			// Trigger auto-focus, then schedule repeats if enabled
			try {
				if (!owner.autoFocusPending) {
					owner.autoFocusPending = true;
					// The start trigger is followed by a separate idle capture so the trigger is
					// sent once and not repeated with every later request.
					requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
					Debug.debug("CDL.Camera2", "CONTROL_AF_TRIGGER = CONTROL_AF_TRIGGER_START");
					captureSession.capture(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
					requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
					captureSession.capture(requestBuilder.build(), null, CDDecoder.shared.backgroundHandler);
				}

				// The repeat is scheduled even when a scan was still pending, so the next attempt
				// happens later instead of stacking triggers.
				if (owner.triggeredAutoFocus)
					scheduleAutoFocus();

			} catch (Exception e) {
				Debug.error("CDL.Camera2", "mCameraDevice.autoFocus(autoFocusCallback): " + e.getMessage());
			}
		}
	};
	/**
	 * Starts just below INACTIVE so the first AF state reported always counts as a change.
	 */
	int lastAfState = CaptureRequest.CONTROL_AF_STATE_INACTIVE - 1;


	private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			Debug.debug("CDL.Camera2", "onOpened(" + camera + ")");
			// The device is stored before counting down, so the waiting openCamera sees it when it
			// wakes.
			cameraDevice = camera;
			openLatch.countDown();
			// restart the preview if it was requested:
			startPreviewIfWanted();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			Debug.debug("CDL.Camera2", "onDisconnected(" + camera + ")");
			// A disconnected device is closed and forgotten, and the latch counted down so an
			// opener waiting for it returns false instead of waiting out the timeout.
			camera.close();
			cameraDevice = null;
			openLatch.countDown();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Debug.debug("CDL.Camera2", "onError(" + camera + ", error " + error + ")");
			// Wakes openCamera at once; cameraDevice stays null, so the open returns false.
			openLatch.countDown();
			cameraDevice = null;
			String errs = "ERROR_UNKNOWN";
			switch (error) {
				case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
					errs = "ERROR_CAMERA_IN_USE";
					break;
				case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
					errs = "ERROR_MAX_CAMERAS_IN_USE";
					break;
				case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
					errs = "ERROR_CAMERA_DISABLED";
					break;
				case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
					errs = "ERROR_CAMERA_DEVICE";
					break;
				case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
					errs = "ERROR_CAMERA_SERVICE";
					break;
			}
			// The code is mapped to a name for the log only; any other code stays ERROR_UNKNOWN.
			Debug.debug("CDL.Camera2", "onError(" + errs + ")");
			// The failed device is closed; any session or preview state stays as it was until stop
			// or release clears it.
			camera.close();
		}

		@Override
		public void onClosed(CameraDevice camera) {
			Debug.debug("CDL.Camera2", "onClosed(" + camera + ")");
		}
	};
}
