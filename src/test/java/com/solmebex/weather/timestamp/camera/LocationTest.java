/*
 * Checks how the camera screen's worker fills the shared LocationData with location, address,
 * weather and a map bitmap from fixes given through AppHost. It covers the GPS-use setting and
 * what happens when AppHost's server is stopped. Each test launches the camera screen, keeps its
 * results object and polls it with AppHost.waitFor. gpsUse and EditPoiTest.savedCrossPlace write
 * preferences, so they are called before launch. Checks that something stays null follow settle, a
 * fixed wait long enough for a late update to show.
 */
package com.solmebex.weather.timestamp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.data.LocationData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 6: the worker keeps location, address, weather and map current for the stamp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class, qualifiers = "w450dp-h800dp-port")
public class LocationTest {
	/**
	 * New York and London fixes; EditPoiTest expects the same addresses for the same coordinates.
	 */
	static final double NY_LAT = 40.712776, NY_LNG = -74.005974, LONDON_LAT = 51.507351, LONDON_LNG = -0.127758;

	@Rule
	public final AppHost.Session host = new AppHost.Session();

	/** The GPS-use choice as the camera settings keep it across runs (0 No, 1 Fine, 2 Coarse). */
	static void gpsUse(int value) {
		// The choice is stored as a string, for example "1" for Fine, and committed at once so the
		// next launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("JK.Fantasy_GpsMapCamera_V1.2.2.ini", Context.MODE_PRIVATE)
				.edit().putString("gpsUse", String.valueOf(value)).commit();
	}

	static void settle() throws Exception {
		// The condition is never true, so this simply waits out the full 2500 ms.
		AppHost.waitFor(2500, () -> false);
	}

	@Test
	public void networkFixGivesAddressWeatherAndMapThenASecondPlace() throws Exception {
		final LocationData stamp = AppHost.launch().get().locationManager.results;
		AppHost.fix(LocationManager.NETWORK_PROVIDER, NY_LAT, NY_LNG);
		// Address, weather and map arrive separately after the fix, so all three are awaited
		// together.
		assertTrue(AppHost.waitFor(15000, () -> stamp.address != null && stamp.weather != null && stamp.bitmap != null));
		assertEquals(NY_LAT, stamp.location.getLatitude(), 1e-9);
		assertEquals("Broadway", stamp.address.getAddressLine(0));
		assertEquals("New York", stamp.address.getLocality());
		assertEquals("United States", stamp.address.getCountryName());
		assertEquals("28", stamp.weather.code);
		assertEquals("24", stamp.weather.temperature);
		assertTrue(stamp.weather.icon != null);
		// The same colour in opposite corners shows the fetched map covers the whole bitmap.
		assertEquals(0xFFD8E8C8, stamp.bitmap.getPixel(0, 0));
		assertEquals(0xFFD8E8C8, stamp.bitmap.getPixel(stamp.bitmap.getWidth() - 1, stamp.bitmap.getHeight() - 1));

		AppHost.fix(LocationManager.NETWORK_PROVIDER, LONDON_LAT, LONDON_LNG);
		// Address and map update separately, so the wait needs both the new locality and a pixel
		// of the new map colour; weather is not awaited here.
		assertTrue(AppHost.waitFor(15000, () -> "London".equals(stamp.address.getLocality())
				&& stamp.bitmap.getPixel(1, 1) == 0xFFE8D8C8));
		assertEquals(LONDON_LAT, stamp.location.getLatitude(), 1e-9);
		assertEquals("Whitehall", stamp.address.getAddressLine(0));
		// the weather follows at the worker's next weather refresh (after 3 minutes): see EditPoiTest for at once
	}

	@Test
	public void gpsUseFineTakesOnlyGpsFixes() throws Exception {
		gpsUse(1);
		final LocationData stamp = AppHost.launch().get().locationManager.results;
		// With Fine set, a network fix is ignored: after settle the location is still null, while
		// the GPS fix below is taken.
		AppHost.fix(LocationManager.NETWORK_PROVIDER, LONDON_LAT, LONDON_LNG);
		settle();
		assertNull(stamp.location);
		AppHost.fix(LocationManager.GPS_PROVIDER, NY_LAT, NY_LNG);
		assertTrue(AppHost.waitFor(15000, () -> stamp.address != null));
		assertEquals(NY_LAT, stamp.location.getLatitude(), 1e-9);
		assertEquals("Broadway", stamp.address.getAddressLine(0));
	}

	@Test
	public void gpsUseNoShowsNoPlace() throws Exception {
		gpsUse(0);
		final LocationData stamp = AppHost.launch().get().locationManager.results;
		// With No set, even the raw location is never stored.
		AppHost.fix(NY_LAT, NY_LNG);
		settle();
		assertNull(stamp.location);
		assertNull(stamp.address);
		assertNull(stamp.bitmap);
	}

	@Test
	public void serviceDownStillStampsTheCoordinates() throws Exception {
		// The server is stopped before launch, so only the coordinates can be filled.
		AppHost.server.stop();
		final MainActivity main = AppHost.launch().get();
		final LocationData stamp = main.locationManager.results;
		AppHost.fix(NY_LAT, NY_LNG);
		assertTrue(AppHost.waitFor(5000, () -> stamp.location != null));
		settle();
		assertNull(stamp.address);
		assertNull(stamp.weather);
		assertNull(stamp.bitmap);
		// the worker lives on and takes the next fix
		AppHost.fix(LONDON_LAT, LONDON_LNG);
		// Comparing with == works because the same double is passed in and read back unchanged.
		assertTrue(AppHost.waitFor(5000, () -> stamp.location.getLatitude() == LONDON_LAT));
		assertFalse(main.isFinishing());
	}

	@Test
	public void savedWeatherServesAPlaceWithin3KmWhenTheServiceIsDown() throws Exception {
		ActivityController<MainActivity> main = AppHost.launch();
		final LocationData first = main.get().locationManager.results;
		AppHost.fix(NY_LAT, NY_LNG);
		assertTrue(AppHost.waitFor(15000, () -> first.weather != null));
		// Destroying the first screen makes the next launch start fresh, with only stored data to
		// go on.
		main.pause().stop().destroy();
		AppHost.server.stop();
		// about 1 km from where the weather was fetched
		EditPoiTest.savedCrossPlace(40.72, -74.0, "Chambers St", "New York", "New York", "United States");
		final LocationData stamp = AppHost.launch().get().locationManager.results;
		assertTrue(AppHost.waitFor(5000, () -> stamp.weather != null));
		assertEquals("28", stamp.weather.code);
		assertEquals("24", stamp.weather.temperature);
		assertEquals("Chambers St", stamp.address.getAddressLine(0));
		// The address comes from the saved lines, not the geocoder, since the server is down.
		assertEquals(40.72, stamp.location.getLatitude(), 1e-9);
	}

	@Test
	public void aMapOnceFetchedComesFromTheTileCacheWhenTheServiceIsDown() throws Exception {
		ActivityController<MainActivity> main = AppHost.launch();
		final LocationData first = main.get().locationManager.results;
		AppHost.fix(NY_LAT, NY_LNG);
		assertTrue(AppHost.waitFor(15000, () -> first.bitmap != null));
		main.pause().stop().destroy();
		AppHost.server.stop();
		final LocationData stamp = AppHost.launch().get().locationManager.results;
		// 0.001 degree of latitude is about 111 m, near enough for the cached tiles to give the
		// same map colour while the address stays null.
		AppHost.fix(NY_LAT + 0.001, NY_LNG);
		assertTrue(AppHost.waitFor(5000, () -> stamp.bitmap != null));
		assertEquals(0xFFD8E8C8, stamp.bitmap.getPixel(0, 0));
		assertNull(stamp.address);
	}
}
