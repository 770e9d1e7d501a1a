/*
 * Holds one shared static mode value that weather URL builders compare before building.
 */
package com.solmebex.weather.timestamp.camera.data;

public class Constants {
    public static int mode = 0;
}
