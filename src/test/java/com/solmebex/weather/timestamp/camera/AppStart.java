package com.solmebex.weather.timestamp.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.data.LocationData;
import com.solmebex.weather.timestamp.camera.util.GeoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The start: `mvn -q test -Dtest=AppStart` opens the camera screen under Robolectric and writes it to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class AppStart {
	@Rule
	public final AppHost.Session host = new AppHost.Session();

	@Test
	public void start() throws Exception {
		// launch also plays the surface callbacks, so the preview is running before the fix.
		final MainActivity activity = AppHost.launch().get();
		AppHost.fix(40.712776, -74.005974);
		// Kept as a reference; its fields fill in as the address, weather and map arrive.
		final LocationData stamp = activity.locationManager.results;
		// The wait's result is not checked: the screenshot is written either way and the lines
		// below print "none" for what is missing.
		AppHost.waitFor(20000, () -> stamp.address != null && stamp.weather != null && stamp.bitmap != null);

		// The host draws each view in its own layer (hardware rendering), so the stamp renderer's canvas is
		// the overlay's size; a software layer does the same for this screenshot.
		activity.focusOverlay.overlayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Relative to the working directory, which under mvn is the module's base directory.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless; the quality argument is ignored for it.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Camera screen written to " + png.getAbsolutePath());
		System.out.println("Stamp: location " + (stamp.location == null ? "none"
				: stamp.location.getLatitude() + ", " + stamp.location.getLongitude()));
		System.out.println("Stamp: address " + (stamp.address == null ? "none" : stamp.address.getAddressLine(0)
				+ " / " + stamp.address.getLocality() + " / " + stamp.address.getCountryName()));
		System.out.println("Stamp: weather " + (stamp.weather == null ? "none"
				: "code " + stamp.weather.code + ", " + stamp.weather.temperature));
		System.out.println("Stamp: map " + (stamp.bitmap == null ? "none" : stamp.bitmap.getWidth() + "x" + stamp.bitmap.getHeight()));
	}
}
