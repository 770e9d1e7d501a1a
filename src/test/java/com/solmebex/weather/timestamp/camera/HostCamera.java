// Stand-in for the device camera (host part): Robolectric's shadow camera whose takePicture hands over a real JPEG.
package com.solmebex.weather.timestamp.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	/**
	 * Counts takePicture calls; it is static and nothing here resets it, so it accumulates across
	 * tests.
	 */
	public static int pictures;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Uses the picture size from the current parameters, so the JPEG has the size the app
		// asked for.
		Camera.Size size = getParameters().getPictureSize();
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		// One flat colour lets tests count untouched photo pixels.
		bitmap.eraseColor(Color.rgb(60, 120, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		pictures++;
		if (shutter != null) shutter.onShutter();
		// Calls shutter before jpeg, never the raw callback, and passes null as the camera
		// argument.
		if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), null);
	}

	/** Adds a back and a front camera. */
	public static void install() {
		// Back camera gets id 0 and orientation 90, front gets id 1 and orientation 270; the list
		// is cleared first so repeated installs do not add duplicates.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}
}
