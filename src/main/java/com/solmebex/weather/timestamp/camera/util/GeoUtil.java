/*
 * Rounds decimals, renders signed latitude and longitude as degree-minute-second text with a
 * hemisphere letter, and computes the haversine distance in meters between two coordinate pairs.
 */
package com.solmebex.weather.timestamp.camera.util;

public class GeoUtil {
    public static double roundTo(double value, int digit) {
        // Scales by 10^digit, rounds to a whole number and scales back: roundTo(3.14159, 2) gives
        // round(314.159) = 314, then 3.14.
        double pow = Math.pow(10, digit);
        double tmp = Math.round(value * pow);
        tmp = tmp / pow;
        return tmp;
    }

    public static String formatLatitude(Double latitude) {
        boolean south = false;
        // The sign only picks the hemisphere letter; the digits are built from the absolute value.
        if (latitude < 0) {
            latitude = -latitude;
            south = true;
        }

        double latInp = latitude;
        // Each part is truncated, not rounded: 12.5 gives 12 degrees, 0.5*60 = 30 minutes and 0
        // seconds, so "12°30′0″ N"; -33.25 gives "33°15′0″ S".
        double minutesDecimal = (latInp % 1) * 60;
        int degrees = (int) latInp;
        int minutes = (int) minutesDecimal;
        int seconds = (int) ((minutesDecimal % 1) * 60);

        String NS = "N";
        if (south) {
            NS = "S";
        }

        return String.format("%d°%d′%d″ " + NS, degrees, minutes, seconds);
    }

    public static String formatLongitude(double longitude) {
        boolean west = false;
        if (longitude < 0) {
            longitude = -longitude;
            west = true;
        }
        double minutesDecimal = (longitude % 1) * 60;
        int degrees = (int) longitude;
        int minutes = (int) minutesDecimal;
        int seconds = (int) ((minutesDecimal % 1) * 60);

        String WE = "E";
        if (west) {
            WE = "W";
        }
        return String.format("%d°%d′%d″ " + WE, degrees, minutes, seconds);
    }

    /**
     * Great-circle distance between two coordinates (haversine formula).
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6378137.0; // WGS84 major axis
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = sindLat * sindLat + sindLng
                * (Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * sindLng);
        // c is the central angle in radians, so multiplying it by the radius gives an arc length
        // in meters.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    public static Double toRadians(Double degrees) {
        return degrees * Math.PI / 180.0;
    }
}
