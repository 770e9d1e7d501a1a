/*
 * Checks that MercatorProjection puts latitude 0, longitude 0 at pixel 128, 128 at zoom 0, and
 * that a point near New York at zoom 15 sent to pixels and back returns within 1e-9 degrees.
 */
package com.solmebex.weather.timestamp.camera.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MercatorProjectionTest {

	@Test
	public void pixelsRoundTripToTheSamePlace() {
		MercatorProjection projection = new MercatorProjection();
		MercatorProjection.PixelPoint origin = projection.latLngToPixel(0, 0, 0);
		assertEquals(128, origin.x, 1e-9);
		assertEquals(128, origin.y, 1e-9);

		MercatorProjection.PixelPoint p = projection.latLngToPixel(40.726767, -74.077549, 15);
		// pixelToLatLng gives longitude in x and latitude in y, which is why the asserts below
		// swap the order.
		MercatorProjection.PixelPoint back = projection.pixelToLatLng(p, 15);
		assertEquals(-74.077549, back.x, 1e-9);
		assertEquals(40.726767, back.y, 1e-9);
	}
}
