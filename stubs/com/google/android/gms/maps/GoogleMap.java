// Stand-in for Google Play services GoogleMap: keeps map type and camera position, calls the camera-change listener when moved, draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
	private OnCameraChangeListener cameraListener;
	private final UiSettings uiSettings = new UiSettings();

	public final void setMapType(int type) {
		mapType = type;
	}

	public final int getMapType() {
		return mapType;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Ignored in this stub; the real map throws SecurityException when location permission is
	 * missing.
	 */
	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	/**
	 * Removes nothing here, unlike the real map, which removes all markers and overlays.
	 */
	public final void clear() {
	}

	public final Marker addMarker(MarkerOptions options) {
		return new Marker();
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	/** Moves the camera at once and reports the new position to the camera-change listener. */
	public final void animateCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom);
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}
}
