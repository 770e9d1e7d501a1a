/*
 * Bands of device angles in degrees, plus a starting no-band value.
 */
package com.solmebex.weather.timestamp.camera.orientation;

enum OrientationRegion {
    _NOT_IN_REGION,
    _329_to_30,
    _60_to_120,
    _150_to_210,
    _240_to_300,
}
