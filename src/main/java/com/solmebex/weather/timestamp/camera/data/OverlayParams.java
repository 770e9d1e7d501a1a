/*
 * Copies the stamp settings out of a PreferenceStore into one plain object that the drawing code
 * reads.
 */
package com.solmebex.weather.timestamp.camera.data;

import com.solmebex.weather.timestamp.camera.cache.PreferenceStore;

/**
 * What the stamp shows (OverlayRenderer.drawOverlay): layout, parts per layout, colours, alphas in percent.
 */
public class OverlayParams {
	public int layoutIndex;
	public int backgroundColor, addressColor, coordinatesColor, temperatureColor, dateColor;
	public int bgAlpha, fgAlpha;
	public boolean showDateTime, dateWeekday, dateHour24;
	public boolean showBitmap, showAddress0, showTemperature0;
	public boolean showBitmap1, showCoordinates1, showTemperature1;
	public boolean showBitmap2, showAddressCoords2, showTemperature2;
	public boolean showBitmap3, showAddress3;
	public boolean showBitmap4, showCoordinates4;
	public boolean showBitmap5, showAddressCoordinates5;
	public boolean showAddress6, showCoordinates7, showAddress8, showCoordinates8;
	public String signature; // null: no signature stamped

	/** The one fill from the paint-style and signature values, for the preview and the picture alike. */
	public static OverlayParams from(PreferenceStore s) {
		OverlayParams p = new OverlayParams();
		// Copied without clamping; PaintStyleDialog clamps only its own copy, to 0..8, when shown.
		p.layoutIndex = s.paintFuncIndex;
		p.backgroundColor = s.pstlColorBg;
		p.addressColor = s.pstlColorAddr;
		p.coordinatesColor = s.pstlColorLatlng;
		p.temperatureColor = s.pstlColorWeather;
		p.dateColor = s.pstlColorDatetime;
		p.bgAlpha = s.paintTpBg;
		p.fgAlpha = s.paintTpFg;
		p.showDateTime = s.addDatetime;
		p.dateWeekday = s.pstlWeek;
		p.dateHour24 = s.pstlHour24;
		// Each pstlCbx<layout><part> flag lands in the show field of the same layout and part,
		// e.g. pstlCbx21 is part 1 of layout 2, showAddressCoords2; layouts 6 and 7 have a single
		// part.
		p.showBitmap = s.pstlCbx00;
		p.showAddress0 = s.pstlCbx01;
		p.showTemperature0 = s.pstlCbx02;
		p.showBitmap1 = s.pstlCbx10;
		p.showCoordinates1 = s.pstlCbx11;
		p.showTemperature1 = s.pstlCbx12;
		p.showBitmap2 = s.pstlCbx20;
		p.showAddressCoords2 = s.pstlCbx21;
		p.showTemperature2 = s.pstlCbx22;
		p.showBitmap3 = s.pstlCbx30;
		p.showAddress3 = s.pstlCbx31;
		p.showBitmap4 = s.pstlCbx40;
		p.showCoordinates4 = s.pstlCbx41;
		p.showBitmap5 = s.pstlCbx50;
		p.showAddressCoordinates5 = s.pstlCbx51;
		p.showAddress6 = s.pstlCbx60;
		p.showCoordinates7 = s.pstlCbx70;
		p.showAddress8 = s.pstlCbx80;
		p.showCoordinates8 = s.pstlCbx81;
		// The text is kept only when signing is enabled; otherwise null, whatever text is saved.
		p.signature = s.signatureEnabled ? s.signatureText : null;
		return p;
	}
}
