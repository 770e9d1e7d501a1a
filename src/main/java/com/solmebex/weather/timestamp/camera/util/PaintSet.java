package com.solmebex.weather.timestamp.camera.util;

import android.graphics.Paint;

/**
 * Paints the stamp is drawn with (set up by MainActivity.initResources).
 */
public class PaintSet {
    public Paint textPaint;
    public Paint mapBackgroundPaint; // draws the finished strip, alpha = foreground transparency
    /**
     * Text size and line extent from the text fit.
     */
    public TextBounds textBounds;
}
