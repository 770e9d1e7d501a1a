package com.solmebex.weather.timestamp.camera.util;

/**
 * Result of a text fit: chosen text size and the line's height and width in pixels.
 */
public class TextBounds {
    public int textSize;
    /**
     * Measured at textSize; a new size needs a new fit.
     */
    public int height;
    public int width;
}
