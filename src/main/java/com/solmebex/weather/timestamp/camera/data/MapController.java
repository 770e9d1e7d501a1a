/*
 * Drives the Google map embedded in EditPoiActivity. refreshMap fetches the map from the
 * activity's fragment once and, when one is available, sets its type, gestures, controls and
 * listeners; redraw clears it, adds the optional marker and can animate to the stored position.
 * State is shared both ways with the activity: configuration reads activity.mapType, the camera
 * listener writes activity.mapZoomLevel and appends to activity.pendingLocations, and redraw reads
 * that zoom back. setActivity must be called first, and setPosition must come before any redraw or
 * configuration that shows the marker or follows the camera, since both read position directly.
 */
package com.solmebex.weather.timestamp.camera.data;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.EditPoiActivity;

public class MapController {
	EditPoiActivity activity = null;
	/**
	 * Null until the fragment hands out a map; refreshMap fetches only while it is null, and
	 * checkMapReady guards redraw on it.
	 */
	public GoogleMap    googleMap = null;
	Marker              marker = null;
	LatLng              position = null;
	boolean             showMarker = false;
	boolean             followCamera = true;
	
	public void setActivity(EditPoiActivity activity)
	{
		this.activity = activity;
	}
	
	public void refreshMap()
	{
		// Runs only while no map is held, so calls after a success do nothing. getMap() gives null
		// when the map is not yet available; the map-type spinner and full-screen button then stay
		// hidden until a later call succeeds.
		if(googleMap == null){
			googleMap = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2)).getMap();
			if(googleMap != null){
				configureMap();
				activity.mapTypeSpinner.setVisibility(View.VISIBLE);
				activity.fullScreenButton.setVisibility(View.VISIBLE);
			}else{
				activity.mapTypeSpinner.setVisibility(View.INVISIBLE);
				activity.fullScreenButton.setVisibility(View.INVISIBLE);
			}
		}

	}
	private void configureMap()
	{
		// Index mapping shared with setMapType: 0 normal, 1 satellite, 2 terrain, 3 hybrid, any
		// other value normal.
		switch(activity.mapType){
		  case 0:
			  if(googleMap != null)
			      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		      break;
		  case 1:
			  if(googleMap != null)
				  googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		      break;
		  case 2:
			  if(googleMap != null)
			      googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		      break;
		  case 3:
			  if(googleMap != null)
			      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		      break;
		  default:
			  if(googleMap != null)
				  googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		// googleMap is used unchecked from here, which holds because refreshMap calls this only
		// after getMap() returned non-null.
		googleMap.getUiSettings().setAllGesturesEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(false);
		
	    // Fires after every camera move, including those started by redraw's animateCamera, and
	    // the zoom it stores is what redraw later passes to newLatLngZoom.
	    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition camPos) {
				// Records every camera target; the geocode thread drains pendingLocations.
				activity.mapZoomLevel = camPos.zoom;
			    GeoPoint camPoint = new GeoPoint(camPos.target.latitude, camPos.target.longitude);
				// The lock is the shared list itself, so any code reading it must synchronize on
				// the same object.
				synchronized(activity.pendingLocations){ 
			        if(camPoint != null)
			            activity.pendingLocations.add(camPoint);
			    }
			}
	     });
		
		googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener(){
			@Override
			public void onMapLongClick(LatLng longClickPoint) {
			}
		});
		
	    // clear() drops every marker before updateMarker adds one back, so repeated configuration
	    // does not stack markers.
	    googleMap.clear();
		updateMarker();
	    googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
		
		// Waits for the map view's first layout; the listener removes itself so it runs once,
		// using the older method name below Jelly Bean, where removeOnGlobalLayoutListener does
		// not exist.
		final View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2).getView();
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				// We check which build version we are using.
				@Override
				public void onGlobalLayout() {
					new LatLngBounds.Builder().include(position).build();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
	}
	
	/**
	 * viewMode picks which callback supplies a view: snippetStyle makes getInfoWindow return the
	 * inflated custom_info_window frame, contentStyle makes getInfoContents return
	 * custom_info_contents inside the default frame, and titleStyle returns null from both so the
	 * map draws its default window. viewMode starts at titleStyle.
	 */
	class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final View infoWindowView;
		private final View infoContentsView;

		private final int titleStyle= 0;
		private final int snippetStyle = 1;
		private final int contentStyle = 2;
		private int viewMode = 0;
		
        MarkerInfoWindowAdapter() {
        	infoWindowView = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
        	infoContentsView = activity.getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
        	View view = null;
        	switch(viewMode){
        	case titleStyle:
        		view = null; break;
        	case snippetStyle:
        		bindView(marker, infoWindowView); view = infoWindowView; break;
        	case contentStyle:
        		view = null; break;
        	}
        	
        	return view;
        }

        // This defines the contents within the info window, based on the marker.
        @Override
        public View getInfoContents(Marker marker) {
        	View view = null;
        	switch(viewMode){
        	case titleStyle:
        		view = null; break;
        	case snippetStyle:
        		view = null; break; 
        	case contentStyle:
        		bindView(marker, infoContentsView);
        		view = infoContentsView;
        		break;
        	}
        	return view;
        }

        private void bindView(Marker marker, View view) {
        }
    }
	
	/**
	 * Adds a marker only when showMarker is set, centred on position by the 0.5 anchors; it adds
	 * rather than moves, so callers clear the map first.
	 */
	private void updateMarker()
	{
		if(showMarker){
			marker = googleMap.addMarker(new MarkerOptions()
	        .position(position)
	        .title(activity.getString(R.string.PhotoPosition))
	        .anchor(0.5f, 0.5f)
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.edit_poi_before))); 
		}
	}

	private boolean checkMapReady() {
		if (googleMap == null) {
			Toast.makeText(activity, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Does nothing beyond the toast when no map is loaded; otherwise the animation uses
	 * activity.mapZoomLevel as last stored by the camera listener.
	 */
	public void redraw()
	{
		if(checkMapReady()){
			googleMap.clear();
			updateMarker();
			if(followCamera)
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, activity.mapZoomLevel));			
		}
	}
	
	public void setMapType(int type)
	{
		switch(type){
		  case 0:
			  if(googleMap != null)
			      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		      break;
		  case 1:
			  if(googleMap != null)
				  googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		      break;
		  case 2:
			  if(googleMap != null)
			      googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		      break;
		  case 3:
			  if(googleMap != null)
			      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		      break;
		  default:
			  if(googleMap != null)
				  googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}
	
	/**
	 * Fetches the map again regardless of current state and reports whether one is available;
	 * unlike refreshMap it neither configures the map nor changes control visibility.
	 */
	public boolean loadMap()
	{
		googleMap = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2)).getMap();
		return googleMap != null;
	}
	
	public void setPosition(double lat, double lng)
	{
		position = new LatLng(lat, lng);
	}
	
	/**
	 * Commits a fragment transaction only when the hidden state actually changes.
	 */
	public void showMap(boolean show)
	{
		if(show){
    		Fragment fMap = activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
            if(fMap.isHidden()){
            	FragmentTransaction tr = activity.getSupportFragmentManager().beginTransaction();
    		    tr.show(fMap);
    		    tr.commit();
            }
    	}else{
    		Fragment fMap = activity.getSupportFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
            if(!fMap.isHidden()){
            	FragmentTransaction tr = activity.getSupportFragmentManager().beginTransaction();
    		    tr.hide(fMap);
    		    tr.commit();   
    		}
    	}
	}
	
	public void setShowMarker(boolean showMarker)
	{
		this.showMarker = showMarker;
	}
	
	public void setFollowCamera(boolean followCamera)
	{
		this.followCamera = followCamera;
	}
}
