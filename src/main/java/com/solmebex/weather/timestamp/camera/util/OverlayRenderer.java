/*
 * Builds the information strip stamped onto a photo. drawOverlay fills an off-screen bitmap with
 * the background colour. It then calls the section painters picked by params.layoutIndex and the
 * show flags, rotates and translates the target canvas by orientation, and composites the strip
 * with the foreground alpha. Each section painter saves the strip canvas, translates to its own
 * box, sizes padding and margins as fractions of that box, and restores, so the sections do not
 * disturb each other's origin. All text goes through the shared textPaint and TextBounds: the
 * caller sets the colour, a fit call sets the size and fills bounds, and the caller reads bounds
 * at once to centre the text.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;

import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.data.Constants;
import com.solmebex.weather.timestamp.camera.data.LocationData;
import com.solmebex.weather.timestamp.camera.data.OverlayParams;

import java.util.Date;

/**
 * The map takes a square the full strip height at the left. In layouts 0 to 2 the temperature
 * column takes h/2 at the right. When date/time is shown it takes the bottom fifth.
 */
public class OverlayRenderer {
    /**
     * Finds a size in two passes. The first pass grows from 4 while getFontSpacing stays within
     * maxH. The second steps down from there until measureText is below maxW. For example, if size
     * 30 has spacing 35 and maxH is 34, the first pass ends on 29; if 29 is still too wide it
     * tries 28, 27 and so on. p is left at the chosen size, and bounds is overwritten by every
     * call.
     */
    static void fitTextSize(String text, Paint p, float maxW, float maxH, TextBounds bounds) {
        int maxTextSize = 8; // kept when even the smallest size is too tall
        // The bound is exclusive, so the largest size tried is 199.
        int maxFont = 200;

        // largest size whose line height still fits maxH
        for (int i = 4; i < maxFont; i++) {
            p.setTextSize(i);
            float th = p.getFontSpacing();
            if (th > maxH) {
                break;
            }
            maxTextSize = i;
        }

        // shrink until the text is narrower than maxW, stopping at 1
        int size = maxTextSize;
        // If no size down to 1 is narrow enough, size ends at 1 and the text may be wider than
        // maxW.
        for (int i = maxTextSize; i > 0; i--) {
            p.setTextSize(i);
            float w = p.measureText(text);
            size = i;
            if (w < maxW) {
                break;
            }
        }

        p.setTextSize(size);
        bounds.textSize = size;
        // Height and width are truncated to int; callers centre on these values.
        bounds.height = (int) p.getFontSpacing();
        bounds.width = (int) p.measureText(text);
    }

    /**
     * Runs the same search as fitTextSize and only then multiplies the fitted size by scale,
     * truncating. With scale 0.8 a fitted 25 becomes 20. bounds then describes the scaled text, so
     * callers still centre it correctly even though it no longer fills its box.
     */
    static void fitTextSizeScaled(String text, Paint p, float maxW, float maxH, TextBounds bounds, float scale) {
        int maxTextSize = 8; // kept when even the smallest size is too tall
        int maxFont = 200;

        // largest size whose line height still fits maxH
        for (int i = 4; i < maxFont; i++) {
            p.setTextSize(i);
            float th = p.getFontSpacing();
            if (th > maxH) {
                break;
            }
            maxTextSize = i;
        }

        // shrink until the text is narrower than maxW, stopping at 1
        int size = maxTextSize;
        for (int i = maxTextSize; i > 0; i--) {
            p.setTextSize(i);
            float w = p.measureText(text);
            size = i;
            if (w < maxW) {
                break;
            }
        }

        // A scale below 1 only shrinks from the fitted size; 0.75 on a size of 3 gives 2.
        size = (int) (size * scale);
        p.setTextSize(size);
        bounds.textSize = size;
        bounds.height = (int) p.getFontSpacing();
        bounds.width = (int) p.measureText(text);
    }

    /**
     * A null or recycled data.bitmap draws nothing and leaves the background showing in the map
     * square.
     */
    static void drawMap(Canvas c, LocationData data) {
        int h = c.getHeight();
        Bitmap bitmap = data.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // The map is stretched to a square the full strip height; the scaled copy is recycled
            // straight away. data.bitmap itself is left alone.
            Bitmap show = Bitmap.createScaledBitmap(bitmap, h, h, false);
            if (show != null) {
                // A null paint draws the bitmap with default settings.
                c.drawBitmap(show, 0, 0, null);
                if (!show.isRecycled()) {
                    show.recycle();
                }
            }
        }
    }

    /**
     * Fills the right column, h/2 wide: the weather icon scaled into the upper h/2 square, and
     * Celsius and Fahrenheit lines in the lower one. Nothing is drawn without data.weather, and
     * the icon and temperature parts are each skipped when null. The temperature string must parse
     * as a float.
     */
    static void drawTemperature(Canvas c, LocationData data, PaintSet paintSet, TextBounds bounds) {
        c.save();
        int width = c.getWidth();
        int h = c.getHeight();

        if (data.weather != null) {
            // width - h/2 puts the column flush with the right edge.
            c.translate(width - h / 2, 0);

            int tempW = h / 2;
            int tempH = h / 2;

            Bitmap icon = data.weather.icon;
            if (icon != null) {
                Bitmap show = Bitmap.createScaledBitmap(icon, h / 2, h / 2, false);
                if (show != null) {
                    c.drawBitmap(show, 0, 0, null);
                    if (!show.isRecycled()) {
                        show.recycle();
                    }
                }
            }

            if (data.weather.temperature != null) {
                // Translations stack, so this moves down from the column's top to its lower
                // square.
                c.translate(0, h / 2);

                int w = h / 2;
                int th = h / 2;
                // Padding is a tenth of the square and margins a fortieth. For h = 360 the square
                // is 180, padding 18, margin 4, leaving w = th = 144 and hPer = 72.
                int pl = w / 10;
                int pt = th / 10;

                int ml = w / 40;
                int mt = th / 40;
                w -= pl * 2;
                th -= pt * 2;

                Paint p = paintSet.textPaint;
                String tempC = data.weather.temperature;
                // Float.valueOf on a non-numeric string throws NumberFormatException and aborts
                // the whole overlay draw. For "21.5" the result is 21.5 * 9 / 5 + 32 = 70.7,
                // rounded to 71.
                String tempF = String.valueOf(Math.round(Float.valueOf(tempC) * 9 / 5 + 32));

                // two lines: Celsius above, Fahrenheit below
                int hPer = th / 2;

                String celsiusText = tempC + "°C";
                if (celsiusText != null) {
                    fitTextSize(celsiusText, p, w - ml * 2, hPer - mt * 2, bounds);
                    // The line centre is pt plus half a line; the Fahrenheit line adds one more
                    // hPer. With the numbers above this gives 54 and 126.
                    int ypos = pt + hPer * 0 + hPer / 2;
                    // x centres the measured width inside the margins. y subtracts half of
                    // (descent + ascent), a negative sum, so the glyphs sit centred on ypos
                    // instead of resting on it.
                    c.drawText(celsiusText, pl + ml + (w - ml * 2 - bounds.width) / 2,
                            (int) (ypos - (p.descent() + p.ascent()) / 2), p);
                }

                String fahrenheitText = tempF + "°F";
                if (fahrenheitText != null) {
                    fitTextSize(fahrenheitText, p, w - ml * 2, hPer - mt * 2, bounds);
                    int ypos = pt + hPer * 1 + hPer / 2;
                    c.drawText(fahrenheitText, pl + ml + (w - ml * 2 - bounds.width) / 2,
                            (int) (ypos - (p.descent() + p.ascent()) / 2), p);
                }
            }
        }

        c.restore();
    }

    /**
     * Draws only the first address line in the top band: a fifth of the strip when date/time is
     * shown, otherwise a quarter. drawCoordinates fills the space below it. Any other layout
     * draws nothing, because the height becomes 0.
     */
    static void drawAddressLines(Canvas c, LocationData data, PaintSet paintSet, TextBounds bounds, int layoutIndex, boolean dateTime) {
        c.save();
        int width = c.getWidth();
        int h = c.getHeight();

        int w = 0;
        int numLine = 1;
        // layoutIndex is 2 or 5 here, as passed by drawOverlay. Layout 2
        // leaves h/2 on the right for the temperature column; layout 5 does not.
        if (layoutIndex == 2) {
            c.translate(h, 0);
            // Leaves the map square on the left and the temperature column on the right; a 1080 by
            // 360 strip gives 1080 - 360 - 180 = 540.
            w = width - h - h / 2;
            if (dateTime) {
                // Integer math gives 72 with date/time and 90 without, the same offsets
                // drawCoordinates uses for its top.
                h = h * 1 / 5;
            } else {
                h = h * 1 / 4;
            }
        } else if (layoutIndex == 5) {
            c.translate(h, 0);
            w = width - h;
            if (dateTime) {
                h = h * 1 / 5;
            } else {
                h = h * 1 / 4;
            }
        } else {
            h = 0;
        }

        // For w = 540 and h = 72, padding and margins come to 13 horizontally and 1 vertically.
        int pl = w / 40;
        int pr = w / 40;
        int pt = h / 40;
        int pb = h / 40;

        int ml = w / 40;
        int mr = w / 40;
        int mt = h / 40;
        int mb = h / 40;

        w -= pl + pr;
        h -= pt + pb;

        // Text is drawn only when the global style index equals Constants.mode and an address is
        // present; otherwise the band stays blank.
        if (AppPaths.defaultStyleIndex == Constants.mode && data.address != null) {
            Paint p = paintSet.textPaint;
            for (int i = 0; i < numLine; i++) {
                String text = null;
                if (i == 0) {
                    text = data.address.getAddressLine(0);
                } else if (i == 1) {
                    text = AddressUtil.getLocalityName(data.address);
                } else if (i == 2) {
                    text = AddressUtil.getAdminRegion(data.address);
                } else if (i == 3) {
                    text = data.address.getCountryName();
                }

                if (text != null) {
                    int ww = w - ml - mr;
                    int hh = h - mt - mb;
                    fitTextSize(text, p, ww, hh, bounds);

                    // With numLine at 1 only i == 0 runs, so the line is centred at pt + h/2.
                    int ypos = pt + h * i + h / 2;
                    c.drawText(text, pl + ml + (ww - bounds.width) / 2,
                            (int) (ypos - (p.descent() + p.ascent()) / 2), p);
                }
            }
        }

        c.restore();
    }

    /**
     * Stacks up to four address lines: first address line, locality, admin region and country.
     * Each line goes in an equal row. Layouts 0 and 3 start after the map square, and 0 also stops
     * before the temperature column. Layout 6 spans the full width, and 8 takes the left half
     * beside drawCoordinates' right half. With date/time shown the block keeps to the top four
     * fifths, clear of drawDateTime's band. Any other layout leaves a zero-size box.
     */
    static void drawAddressBlock(Canvas c, LocationData data, PaintSet paintSet, TextBounds bounds, int layoutIndex, boolean dateTime) {
        c.save();
        int width = c.getWidth();
        int h = c.getHeight();

        int w = 0;
        if (layoutIndex == 0) {
            c.translate(h, 0);
            w = width - h - h / 2;
            if (dateTime) {
                h = h * 4 / 5;
            }
        } else if (layoutIndex == 3) {
            c.translate(h, 0);
            w = width - h;
            if (dateTime) {
                h = h * 4 / 5;
            }
        } else if (layoutIndex == 6) {
            // full width
            c.translate(0, 0);
            w = width;
            if (dateTime) {
                h = h * 4 / 5;
            }
        } else if (layoutIndex == 8) {
            c.translate(0, 0);
            w = width / 2;
            if (dateTime) {
                h = h * 4 / 5;
            }
        } else {
            h = 0;
        }

        int pl = w / 40;
        int pr = w / 40;
        int pt = h / 40;
        int pb = h / 40;

        int ml = w / 40;
        int mr = w / 40;
        int mt = h / 40;
        int mb = h / 40;

        w -= pl + pr;
        h -= pt + pb;
        int numLine = 4;
        // For a 360 strip with date/time: 288 minus 7 + 7 padding is 274, so each row is 68.
        h /= numLine;

        if (AppPaths.defaultStyleIndex == Constants.mode && data.address != null) {
            Paint p = paintSet.textPaint;
            for (int i = 0; i < numLine; i++) {
                String text = null;
                if (i == 0) {
                    text = data.address.getAddressLine(0);
                } else if (i == 1) {
                    text = AddressUtil.getLocalityName(data.address);
                } else if (i == 2) {
                    text = AddressUtil.getAdminRegion(data.address);
                } else if (i == 3) {
                    text = data.address.getCountryName();
                }

                // A null source skips only its row; the other rows keep their fixed positions.
                if (text != null) {
                    int ww = w - ml - mr;
                    int hh = h - mt - mb;
                    fitTextSize(text, p, ww, hh, bounds);

                    // Rows are placed by index, so row i is centred at pt + h*i + h/2 whether or
                    // not earlier rows were drawn.
                    int ypos = pt + h * i + h / 2;
                    c.drawText(text, pl + ml + (ww - bounds.width) / 2,
                            (int) (ypos - (p.descent() + p.ascent()) / 2), p);
                }
            }
        }

        c.restore();
    }

    /**
     * Draws a 3x3 grid: headers in the top row, latitude and longitude rows below, each in decimal
     * and DMS form. Layouts 1 and 4 sit after the map, and 1 also stops before the temperature
     * column. Layouts 2 and 5 sit under drawAddressLines' band, 7 spans the full width and 8 takes
     * the right half. The separate if-chains test different values, so one box at most is chosen.
     * Any other layout leaves w and h at 0.
     */
    static void drawCoordinates(Canvas c, LocationData data, PaintSet paintSet, TextBounds bounds, int layoutIndex, boolean dateTime) {
        c.save();
        int width = c.getWidth();
        int height = c.getHeight();

        int w = 0;
        int h = 0;
        if (layoutIndex == 1) {
            c.translate(height, 0);
            w = width - height - height / 2;
            h = dateTime ? height * 4 / 5 : height;
        }
        if (layoutIndex == 2) {
            if (dateTime) {
                c.translate(height, height * 1 / 5);
            } else {
                c.translate(height, height * 1 / 4);
            }
            w = width - height - height / 2;
            // The band below the address line: from 1/5 to 4/5 of the strip with date/time, or
            // from 1/4 to the bottom without.
            h = dateTime ? height * 3 / 5 : height * 3 / 4;
        } else if (layoutIndex == 4) {
            c.translate(height, 0);
            w = width - height;
            h = dateTime ? height * 4 / 5 : height;
        }

        if (layoutIndex == 5) {
            if (dateTime) {
                c.translate(height, height * 1 / 5);
            } else {
                c.translate(height, height * 1 / 4);
            }
            w = width - height;
            h = dateTime ? height * 3 / 5 : height * 3 / 4;
        } else if (layoutIndex == 7) {
            c.translate(0, 0);
            w = width;
            h = dateTime ? height * 4 / 5 : height;
        } else if (layoutIndex == 8) {
            c.translate(width / 2, 0);
            w = width / 2;
            h = dateTime ? height * 4 / 5 : height;
        }

        int pl = w / 40;
        int pr = w / 40;
        int pt = h / 40;
        int pb = h / 40;

        // Horizontal margins are a 120th, not a fortieth, which gives the long DMS strings more
        // width.
        int ml = w / 120;
        int mr = w / 120;
        int mt = h / 40;
        int mb = h / 40;

        w -= pl + pr;
        h -= pt + pb;

        int numLine = 3;
        int numCol = 3;

        // Draws only when the style index matches Constants.mode and a location is present.
        if (AppPaths.defaultStyleIndex == Constants.mode && data.location != null) {
            Paint p = paintSet.textPaint;

            double latitude = data.location.getLatitude();
            double longitude = data.location.getLongitude();

            // 3x3 table: header row (Decimal, DMS), then a latitude row and a longitude row
            int w3 = w / 3;
            // Cells are truncated integer thirds; for w = 540, w3 is 180.
            int h3 = h / 3;

            // draw column lines
            for (int j = 0; j <= 3; j++) {
                int startRow = pl + j * w3;
                // Grid lines use textPaint, so they take the coordinates colour.
                c.drawLine(startRow, pt, startRow, pt + h, p);
            }

            // draw row lines
            for (int i = 0; i <= 3; i++) {
                int startLine = pt + i * h3;
                c.drawLine(pl, startLine, pl + w, startLine, p);
            }

            // draw content, column by column
            for (int j = 0; j < numCol; j++) {
                for (int i = 0; i < numLine; i++) {
                    String text = null;
                    // Cell (0,0) gets no text, which leaves the top-left corner empty.
                    if (j == 0) {
                        if (i == 1) {
                            // The surrounding spaces are measured too, so they act as extra side
                            // padding when the text is fitted.
                            text = " Latitude ";
                        } else if (i == 2) {
                            text = " Longitude ";
                        }
                    } else if (j == 1) {
                        if (i == 0) {
                            text = " Decimal ";
                        } else if (i == 1) {
                            double v = GeoUtil.roundTo(latitude, 6);
                            // String.valueOf on a double drops trailing zeros and uses exponent
                            // form for magnitudes below 0.001.
                            text = " " + String.valueOf(v) + " ";
                        } else if (i == 2) {
                            double v = GeoUtil.roundTo(longitude, 6);
                            text = " " + String.valueOf(v) + " ";
                        }
                    } else if (j == 2) {
                        if (i == 0) {
                            text = "   DMS   ";
                        } else if (i == 1) {
                            text = " " + GeoUtil.formatLatitude(latitude) + " ";
                        } else if (i == 2) {
                            text = " " + GeoUtil.formatLongitude(longitude) + " ";
                        }
                    }
                    if (text != null) {
                        int ww = w3 - ml - mr;
                        int hh = h3 - mt - mb;
                        // Each cell is fitted on its own, so cells can end up with different text
                        // sizes.
                        fitTextSize(text, p, ww, hh, bounds);

                        int ypos = pt + h3 * i + h3 / 2;
                        // Column j starts at pl + w3*j, and the text is centred within that cell's
                        // margins.
                        int left = pl + w3 * j + ml + (ww - bounds.width) / 2;
                        c.drawText(text, left, (int) (ypos - (p.descent() + p.ascent()) / 2), p);
                    }
                }
            }
        }

        c.restore();
    }

    /**
     * Draws the current date and time as one line in the bottom fifth of the strip. Layouts 0 to 5
     * place it after the map, and 0 to 2 also stop before the temperature column. Layouts 6 to 8
     * span the full width. The fitted size is then scaled by 0.9, 0.8 or 0.75, so the wider the
     * band, the smaller the share of it the text fills.
     */
    static void drawDateTime(Canvas c, LocationData data, PaintSet paintSet, TextBounds bounds, int layoutIndex, boolean weekday, boolean hour24) {
        c.save();
        int width = c.getWidth();
        int h = c.getHeight();

        int w = 0;
        float textScale = 1.0f;
        if (layoutIndex == 0 || layoutIndex == 1 || layoutIndex == 2) {
            // For a 360-high strip the band starts at y = 288 and is 72 high.
            c.translate(h, h * 4 / 5);
            w = width - h - h / 2;
            h = h * 1 / 5;
            textScale = 0.9f;
        } else if (layoutIndex == 3 || layoutIndex == 4 || layoutIndex == 5) {
            c.translate(h, h * 4 / 5);
            w = width - h;
            h = h * 1 / 5;
            textScale = 0.8f;
        } else if (layoutIndex == 8 || layoutIndex == 6 || layoutIndex == 7) {
            c.translate(0, h * 4 / 5);
            w = width;
            h = h * 1 / 5;
            textScale = 0.75f;
        } else {
            h = 0;
        }

        int pl = w / 40;
        int pr = w / 40;
        // Vertical padding here is a tenth of the band: 72 gives 7 on each side, leaving 58.
        int pt = h / 10;
        int pb = h / 10;

        int ml = w / 40;
        int mr = w / 40;
        int mt = h / 40;
        int mb = h / 40;

        w -= pl + pr;
        h -= pt + pb;

        if (AppPaths.defaultStyleIndex == Constants.mode) {
            Paint p = paintSet.textPaint;

            long nowMillis = System.currentTimeMillis();
            Date now = new Date(nowMillis);

            // Android DateFormat patterns: E is the short weekday name, kk gives a 24-hour clock,
            // and hh with aa gives a 12-hour clock with the AM/PM marker. Three spaces separate
            // date and time.
            CharSequence dateStr = weekday ? DateFormat.format("yyyy-MM-dd(E)" + "   ", now.getTime()) :
                    DateFormat.format("yyyy-MM-dd" + "   ", now.getTime());
            CharSequence timeStr = hour24 ? DateFormat.format("kk:mm", now.getTime()) :
                    DateFormat.format("hh:mm(aa)", now.getTime());

            String text = dateStr.toString() + timeStr.toString();

            if (text != null) {
                int ww = w - ml - mr;
                int hh = h - mt - mb;
                // Fits within the margin box, then shrinks by the layout's textScale.
                fitTextSizeScaled(text, p, ww, hh, bounds, textScale);

                // h already excludes padding, so the line is centred half-way down the padded
                // band.
                int ypos = pt + h / 2;
                c.drawText(text, pl + ml + (ww - bounds.width) / 2,
                        (int) (ypos - (p.descent() + p.ascent()) / 2), p);
            }
        }

        c.restore();
    }

    /**
     * Renders the strip off-screen, then composites it onto c. Each layout calls its sections in a
     * fixed order, with the map first and date/time last, and each call sets textPaint's colour
     * first. Any other layoutIndex leaves the strip as background only. c is saved before the
     * transform and restored at the end, so the caller's canvas transform is unchanged afterwards.
     */
    public static void drawOverlay(boolean landscape, Canvas c, PaintSet paintSet,
                                   LocationData data,
                                   int orientation,
                                   OverlayParams params) {
        int bitmapW = 0, bitmapH = 0;
        int width = 0;
        int height = 0;

        if (landscape) {
            width = c.getWidth();
            height = c.getHeight();
        } else {
            width = c.getWidth();
            height = c.getHeight();
        }
        // The shorter canvas side; the strip height is always a third of it.
        int side = (width > height ? height : width);

        TextBounds bounds = paintSet.textBounds;
        // Landscape gives orientations 1, 3 and unknown values the canvas width, and 8 and 6 the
        // height. Portrait gives 1 and 3 the height, and the rest the width. This matches the side
        // the transform below lays the strip along.
        if (landscape) {
            if (orientation == 1 || orientation == 3) {
                bitmapW = width;
                bitmapH = side / 3;
            } else if (orientation == 8 || orientation == 6) {
                bitmapW = height;
                bitmapH = side / 3;
            } else {
                bitmapW = width;
                bitmapH = side / 3;
            }
        } else {
            if (orientation == 1 || orientation == 3) {
                bitmapW = height;
                bitmapH = side / 3;
            } else if (orientation == 8 || orientation == 6) {
                bitmapW = width;
                bitmapH = side / 3;
            } else {
                bitmapW = width;
                bitmapH = side / 3;
            }
        }

        // The strip is sized to the shorter canvas side: side / 3 high, and the full width or
        // height as wide depending on landscape and orientation. For a 1080x1920 portrait canvas it
        // is 1080 (or 1920) by 360.
        Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // background
        int red = (params.backgroundColor & 0x00FF0000) >> 16;
        int green = (params.backgroundColor & 0x0000FF00) >> 8;
        int blue = params.backgroundColor & 0x000000FF;
        int backgroundAlpha = (params.bgAlpha * 255) / 100;
        canvas.drawColor(Color.argb(backgroundAlpha, red, green, blue));

        if (params.layoutIndex == 0) {
            if (params.showBitmap) {
                drawMap(canvas, data);
            }
            if (params.showAddress0) {
                paintSet.textPaint.setColor(params.addressColor);
                drawAddressBlock(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showTemperature0) {
                paintSet.textPaint.setColor(params.temperatureColor);
                drawTemperature(canvas, data, paintSet, bounds);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 1) {
            if (params.showBitmap1) {
                drawMap(canvas, data);
            }
            if (params.showCoordinates1) {
                paintSet.textPaint.setColor(params.coordinatesColor);
                drawCoordinates(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showTemperature1) {
                paintSet.textPaint.setColor(params.temperatureColor);
                drawTemperature(canvas, data, paintSet, bounds);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 2) {
            if (params.showBitmap2) {
                drawMap(canvas, data);
            }
            if (params.showAddressCoords2) {
                paintSet.textPaint.setColor(params.addressColor);
                // The address line goes first, then the coordinate grid in the band below it. Both
                // get the same dateTime flag, so the bands meet without overlap.
                drawAddressLines(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);

                paintSet.textPaint.setColor(params.coordinatesColor);
                drawCoordinates(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showTemperature2) {
                paintSet.textPaint.setColor(params.temperatureColor);
                drawTemperature(canvas, data, paintSet, bounds);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 3) {
            if (params.showBitmap3) {
                drawMap(canvas, data);
            }
            if (params.showAddress3) {
                paintSet.textPaint.setColor(params.addressColor);
                drawAddressBlock(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 4) {
            if (params.showBitmap4) {
                drawMap(canvas, data);
            }
            if (params.showCoordinates4) {
                paintSet.textPaint.setColor(params.coordinatesColor);
                drawCoordinates(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 5) {
            if (params.showBitmap5) {
                drawMap(canvas, data);
            }
            if (params.showAddressCoordinates5) {
                paintSet.textPaint.setColor(params.addressColor);
                drawAddressLines(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);

                paintSet.textPaint.setColor(params.coordinatesColor);
                drawCoordinates(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 6) {
            if (params.showAddress6) {
                paintSet.textPaint.setColor(params.addressColor);
                drawAddressBlock(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 7) {
            if (params.showCoordinates7) {
                paintSet.textPaint.setColor(params.coordinatesColor);
                drawCoordinates(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        } else if (params.layoutIndex == 8) {
            if (params.showAddress8) {
                paintSet.textPaint.setColor(params.addressColor);
                drawAddressBlock(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showCoordinates8) {
                paintSet.textPaint.setColor(params.coordinatesColor);
                drawCoordinates(canvas, data, paintSet, bounds, params.layoutIndex, params.showDateTime);
            }
            if (params.showDateTime) {
                paintSet.textPaint.setColor(params.dateColor);
                drawDateTime(canvas, data, paintSet, bounds, params.layoutIndex, params.dateWeekday, params.dateHour24);
            }
        }

        // Saved so the restore at the end undoes the rotation and translation.
        c.save();

        if (landscape) {
            if (orientation == 1) {
                c.rotate(0, 0, 0);
                // The strip is not rotated and sits flush with the bottom; for height 1080 and
                // bitmapH 360, y = 720.
                c.translate(0, height - bitmapH);
            } else if (orientation == 8) {
                c.rotate(90, 0, 0);
                // After the 90-degree turn, local (x, y) lands at canvas (bitmapH - y, x). The
                // strip lies along the left edge with its bottom against x = 0.
                c.translate(0, -bitmapH);
            } else if (orientation == 3) {
                c.rotate(180, 0, 0);
                // Local (x, y) lands at (width - x, bitmapH - y): along the top edge, upside down.
                c.translate(-width, -bitmapH);
            } else if (orientation == 6) {
                c.rotate(270, 0, 0);
                // Local (x, y) lands at (y + width - bitmapH, height - x): along the right edge
                // with its bottom against x = width.
                c.translate(-height, width - bitmapH);
            } else {
                c.rotate(0, 0, 0);
                c.translate(0, height - bitmapH);
            }
        } else {
            // Portrait reuses the same four transforms shifted by one orientation: 1 takes the
            // 90-degree path, 8 the 180, 3 the 270, and 6 the unrotated one.
            if (orientation == 1) {
                c.rotate(90, 0, 0);
                c.translate(0, -bitmapH);
            } else if (orientation == 8) {
                c.rotate(180, 0, 0);
                c.translate(-width, -bitmapH);
            } else if (orientation == 3) {
                c.rotate(270, 0, 0);
                c.translate(-height, width - bitmapH);
            } else if (orientation == 6) {
                c.rotate(0, 0, 0);
                c.translate(0, height - bitmapH);
            } else {
                c.rotate(0, 0, 0);
                c.translate(0, height - bitmapH);
            }
        }

        // fgAlpha is also a percentage. Applying it while compositing fades the background and
        // every section together.
        int alpha = (params.fgAlpha * 255) / 100;
        paintSet.mapBackgroundPaint.setAlpha(alpha);
        c.drawBitmap(bitmap, 0, 0, paintSet.mapBackgroundPaint);
        // the signature sits just above the strip, at its right end
        if (params.signature != null && params.signature.length() > 0) {
            // Fitted to half the strip width and a fifth of its height. For 1080 by 360 that is a
            // 540 by 72 box, a right margin of 27 and a baseline 18 above the strip. The canvas is
            // still transformed, so the signature follows the strip's orientation.
            fitTextSize(params.signature, paintSet.textPaint, bitmapW / 2, bitmapH / 5, bounds);
            paintSet.textPaint.setColor(params.dateColor);
            c.drawText(params.signature, bitmapW - bounds.width - bitmapW / 40, -bitmapH / 20, paintSet.textPaint);
        }
        c.restore();
    }
}
