/*
 * Keeps up to 30 previously downloaded map images on disk, with each slot's parameters, geographic
 * bounds and last-use time persisted in one SharedPreferences file under keys suffixed by slot
 * number. storeTile writes a bitmap into a free or least-recently-used slot and records its
 * bounds; prepareTile later finds a slot whose type, resolution, zoom, language and bounds fit a
 * new request and crops the requested view from that image, recomputing bounds around the result.
 * loadTile and selectMap keep the latest tile in memory so a nearby request with identical
 * parameters can reuse it. init must run before any other call, since it creates the slots and
 * binds the context and activity.
 */
package com.solmebex.weather.timestamp.camera.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.data.MercatorProjection.PixelPoint;
import com.solmebex.weather.timestamp.camera.util.PreferenceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MapTileCache {
	MercatorProjection projection = new MercatorProjection();
	Paint              paint      = new Paint();
	Bitmap             currentBitmap = null;
	ImageRequest       currentSettings = null;
	/**
	 * Indices 0 to 29; each entry mirrors the persisted values for the image file getCachedMapPath
	 * returns for that index.
	 */
	ImageRequest[]     slots;
	Context            context;
	MainActivity       activity;
	
	public void init(MainActivity activity)
	{
		this.activity = activity;
		this.context = activity;
		slots = new ImageRequest[30];
		for(int i=0;  i<30; i++)
			slots[i] = new ImageRequest();
		loadAllSlots();
	}
	
	/**
	 * Missing keys give an empty slot: cached false, type 0, resolution 1, zoom 15, size 0,
	 * language "en", zero coordinates and time. Keys append the index, so slot 7's type is read
	 * from "mapType7".
	 */
	void loadSlot(SharedPreferences settings, int index)
	{
		String number = String.valueOf(index);
		slots[index].cached               = settings.getBoolean("mapCached"             + number, false);
		slots[index].mapType              = settings.getInt    ("mapType"               + number, 0);
		slots[index].resolution           = settings.getInt    ("mapResolution"         + number, 1);
		slots[index].zoomScale            = settings.getInt    ("mapZoomScale"          + number, 15);
		slots[index].size                 = settings.getInt    ("mapSize"               + number, 0);
		slots[index].language             = settings.getString ("mapLanguage"           + number, "en");
		slots[index].latitude             = PreferenceUtils.getDouble (settings, "mapLatitude"  + number, 0.0);
		slots[index].longitude            = PreferenceUtils.getDouble (settings, "mapLongitude" + number, 0.0);
		slots[index].leftLongitude        = PreferenceUtils.getDouble (settings, "mapHit_X_LbLongitude" + number, 0.0);
		slots[index].rightLongitude       = PreferenceUtils.getDouble (settings, "mapHit_X_RbLongitude" + number, 0.0);
		slots[index].topLatitude          = PreferenceUtils.getDouble (settings, "mapHit_Y_TbLatitude"  + number, 0.0);
		slots[index].bottomLatitude       = PreferenceUtils.getDouble (settings, "mapHit_Y_BbLatitude"  + number, 0.0);
		slots[index].lastTimeMillis       = settings.getLong   ("mapLastTimeMillis"  + number, 0);
	}
	
	/**
	 * Writes every field under the same keys loadSlot reads; the caller commits the editor.
	 */
	void saveSlot(SharedPreferences.Editor editor, int index)
	{
		String number = String.valueOf(index);
		editor.putBoolean("mapCached"                + number, slots[index].cached);
		editor.putInt     ("mapType"                  + number, slots[index].mapType);
		editor.putInt     ("mapResolution"            + number, slots[index].resolution);
		editor.putInt     ("mapZoomScale"             + number, slots[index].zoomScale);
		editor.putInt     ("mapSize"                  + number, slots[index].size);
		editor.putString  ("mapLanguage"              + number, slots[index].language);
		PreferenceUtils.putDouble( editor, "mapLatitude"      + number, slots[index].latitude);
		PreferenceUtils.putDouble( editor, "mapLongitude"     + number, slots[index].longitude);
		PreferenceUtils.putDouble( editor, "mapHit_X_LbLongitude"  + number, slots[index].leftLongitude);
		PreferenceUtils.putDouble( editor, "mapHit_X_RbLongitude"  + number, slots[index].rightLongitude);
		PreferenceUtils.putDouble( editor, "mapHit_Y_TbLatitude"   + number, slots[index].topLatitude);
		PreferenceUtils.putDouble( editor, "mapHit_Y_BbLatitude"   + number, slots[index].bottomLatitude);
		editor.putLong    ("mapLastTimeMillis"        + number, slots[index].lastTimeMillis);
	}
	
	/**
	 * These two persist a single field, so flipping the cached flag or touching the time does not
	 * rewrite the whole slot.
	 */
	void saveCached(SharedPreferences.Editor editor, int index, boolean cached)
	{
		String number = String.valueOf(index);
		editor.putBoolean("mapCached"   + number, cached);
	}
	
	void saveLastTime(SharedPreferences.Editor editor, int index, long lastTimeMillis)
	{
		String number = String.valueOf(index);
		editor.putLong("mapLastTimeMillis"   + number, lastTimeMillis);
	}

	
	void loadAllSlots()
	{
		String FILENAME = "JK.Fantasy_ForCacheMap.ini";
		SharedPreferences mapSettings = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		for(int i=0; i<30; i++)
			loadSlot(mapSettings, i);
	}
	
	/**
	 * Copies the request into the slot field by field, so later edits to the caller's ImageRequest
	 * do not reach the slot, then persists all fields with a synchronous commit.
	 */
	void updateSlot(int index, ImageRequest settings)
	{
		slots[index].cached = settings.cached;
		slots[index].mapType = settings.mapType;
		slots[index].resolution = settings.resolution;
		slots[index].zoomScale = settings.zoomScale;
		slots[index].size = settings.size;
		slots[index].language = settings.language;
		slots[index].latitude = settings.latitude;
		slots[index].longitude = settings.longitude;
		slots[index].leftLongitude = settings.leftLongitude;
		slots[index].rightLongitude = settings.rightLongitude;
		slots[index].topLatitude = settings.topLatitude;
		slots[index].bottomLatitude = settings.bottomLatitude;
		slots[index].lastTimeMillis = settings.lastTimeMillis;
		final String FILENAME = "JK.Fantasy_ForCacheMap.ini";
		SharedPreferences mapSettings = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mapSettings.edit();
		saveSlot(editor, index);
		editor.commit();
	}
	
	void setCached(int index, boolean value)
	{
		slots[index].cached = value;
		final String FILENAME = "JK.Fantasy_ForCacheMap.ini";
		SharedPreferences mapSettings = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mapSettings.edit();
		saveCached(editor, index, value);
		editor.commit();
	}
	
	void setLastTime(int index, long lastTimeMillis)
	{
		slots[index].lastTimeMillis = lastTimeMillis;
		final String FILENAME = "JK.Fantasy_ForCacheMap.ini";
		SharedPreferences mapSettings = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mapSettings.edit();
		saveLastTime(editor, index, lastTimeMillis);
		editor.commit();
	}
	
	/**
	 * Scans slots in index order and uses the first cached one whose type, resolution, zoom and
	 * language equal the request's, whose stored bounds contain the request centre, and whose
	 * centre lies within a size-dependent pixel distance. On success tile.bitmap, the bounds in
	 * tile.settings and tile.cacheIndex are filled and true is returned; otherwise false. The
	 * request size chooses the crop but is not compared with the slot's.
	 */
	public boolean prepareTile(TileRequest tile)
	{
		for(int i=0; i<30; i++){
			if(slots[i].cached == false)
				continue;
			
			if(tile.settings.mapType != slots[i].mapType)               // type?
				continue;
			if(tile.settings.resolution != slots[i].resolution)         // resolution?
				continue;
			if(tile.settings.zoomScale != slots[i].zoomScale)           // zoomScale?
				continue;		
			
			if(!tile.settings.language.equals(slots[i].language)) // language?
				continue;
			
			if(tile.settings.longitude < slots[i].leftLongitude ||
				       tile.settings.longitude > slots[i].rightLongitude ||
				       tile.settings.latitude > slots[i].topLatitude || 
				       tile.settings.latitude < slots[i].bottomLatitude)
				       continue;
			
			// Both centres are projected at the same zoom, checked above, so the deltas share one
			// pixel space: positive deltaX means the request lies east of the slot centre,
			// positive deltaY south.
			PixelPoint slotCenterPixel  = projection.latLngToPixel(slots[i].latitude, slots[i].longitude, slots[i].zoomScale);
			PixelPoint requestCenterPixel = projection.latLngToPixel(tile.settings.latitude, tile.settings.longitude, tile.settings.zoomScale);
			int deltaX = (int) (requestCenterPixel.x - slotCenterPixel.x);
			int deltaY = (int) (requestCenterPixel.y - slotCenterPixel.y);
			int absDeltaX = Math.abs(deltaX);
			int absDeltaY = Math.abs(deltaY);
			int SIZE = 320;
			// MAXDELTA plus half the crop stays within SIZE: size 0 crops 160 px and 232 + 80 =
			// 312 ≤ 320; size 1 crops 320 px and 152 + 160 = 312. Any other size skips every slot.
			if(tile.settings.size == 0){
				int MAXDELTA = 232;
				if(absDeltaX>MAXDELTA || absDeltaY>MAXDELTA)
		    	    continue;
		    }else if(tile.settings.size == 1){
		    	int MAXDELTA = 152;
		    	if(absDeltaX>MAXDELTA || absDeltaY>MAXDELTA)
		    	    continue;
		    }else if(tile.settings.size == 2){
		    	int MAXDELTA = 152;
		    	if(absDeltaX>MAXDELTA || absDeltaY>MAXDELTA)
		    	    continue;
		    }else
		    	continue;
		    	
		    // A missing or undecodable file skips this slot instead of ending the search.
		    Bitmap cachedBitmap = loadBitmap(i);
		    if(cachedBitmap == null)
		    	continue;
		    Bitmap croppedBitmap;
		    Rect from, to;
		    Bitmap.Config config = Bitmap.Config.ARGB_8888;
		    int left = 0, top = 0, right = 0, bottom = 0, cropSize = 0;
		    if(tile.settings.size == 0){
		    	if(tile.settings.resolution == 0){
		    		// Crops a 160-px square centred on the request: with deltaX 10, left = 10 +
		    		// 320 - 80 = 250 and right = 409, so the source Rect spans 250 to 410
		    		// exclusive.
		    		cropSize = SIZE/2;
		    		left   = deltaX + SIZE - cropSize/2;
		    		right  = left + cropSize - 1;
		    		top    = deltaY + SIZE - cropSize/2;
		    		bottom = top  + cropSize - 1;
		    	}else if(tile.settings.resolution == 1){
		    		// Works in doubled coordinates: with deltaX 10, left = (10 + 320 - 80) * 2 =
		    		// 500, and the 320-px crop ends at 819, centred on 2 * (320 + 10) = 660.
		    		cropSize = SIZE;
		    		left   = (deltaX + SIZE - cropSize/4) * 2;
		    		right  = left + cropSize - 1;
		    		top    = (deltaY + SIZE - cropSize/4) * 2;
		    		bottom = top  + cropSize - 1;
		    	}
		    	// If resolution is neither 0 nor 1, cropSize stays 0 and createBitmap throws.
		    	croppedBitmap  = Bitmap.createBitmap(cropSize, cropSize, config);
		        from           = new Rect(left, top, right + 1, bottom + 1);
		        to             = new Rect(0, 0, cropSize, cropSize);
		        Canvas canvas  = new Canvas(croppedBitmap);
		        canvas.drawBitmap(cachedBitmap, from, to, paint);
		        tile.bitmap = croppedBitmap;
		    }else if(tile.settings.size == 1){
		    	if(tile.settings.resolution == 0){
		    		// Twice the size-0 crop: 320 px at resolution 0 and 640 px in doubled
		    		// coordinates at resolution 1.
		    		cropSize = SIZE;
		    		left   = deltaX + SIZE - cropSize/2;
		    		right  = left + cropSize - 1;
		    		top    = deltaY + SIZE - cropSize/2;
		    		bottom = top  + cropSize - 1;
		    	}else if(tile.settings.resolution == 1){
		    		cropSize = SIZE*2;
		    		left   = (deltaX + SIZE - cropSize/4) * 2;
		    		right  = left + cropSize - 1;
		    		top    = (deltaY + SIZE - cropSize/4) * 2;
		    		bottom = top  + cropSize - 1;
		    	}
		    	croppedBitmap  = Bitmap.createBitmap(cropSize, cropSize, config);
		        from           = new Rect(left, top, right + 1, bottom + 1);
		        to             = new Rect(0, 0, cropSize, cropSize);
		        Canvas canvas  = new Canvas(croppedBitmap);
		        canvas.drawBitmap(cachedBitmap, from, to, paint);
		        tile.bitmap = croppedBitmap;
		    }else if(tile.settings.size == 2){
		    	// The whole cached image is returned uncropped, and the request centre is replaced
		    	// by the slot centre, which the bounds below are then built around.
		    	tile.bitmap = cachedBitmap;
		    	tile.settings.latitude = slots[i].latitude;
		    	tile.settings.longitude = slots[i].longitude;
		    }
		    // The new bounds reach distortMargin pixels each way from the chosen centre: 40
		    // against the size-0 crop's half-width of 80, 80 against 160 at size 1, and 160
		    // against 320 for the whole image at size 2.
		    int distortMargin = 0;
		    PixelPoint leftCornerPixel = null;
		    PixelPoint rightCornerPixel = null;
		    if(tile.settings.size == 0){
		    	distortMargin = 40;
		    	// The right corner is copied before the left one is shifted, because pixelToLatLng
		    	// scales its argument in place and both corners must start from the same unscaled
		    	// centre.
		    	leftCornerPixel = projection.createPoint(requestCenterPixel.x, requestCenterPixel.y);
				rightCornerPixel = projection.createPoint(leftCornerPixel.x, leftCornerPixel.y);
		    }else if(tile.settings.size == 1){
		    	distortMargin = 80;
		    	leftCornerPixel = projection.createPoint(requestCenterPixel.x, requestCenterPixel.y);
				rightCornerPixel = projection.createPoint(leftCornerPixel.x, leftCornerPixel.y);
		    }else if(tile.settings.size == 2){
		    	distortMargin = 160;
		    	leftCornerPixel = projection.createPoint(slotCenterPixel.x, slotCenterPixel.y);
				rightCornerPixel = projection.createPoint(leftCornerPixel.x, leftCornerPixel.y);
		    }	    
			leftCornerPixel.x -= distortMargin;
			leftCornerPixel.y -= distortMargin;
			PixelPoint upperLeft = projection.pixelToLatLng(leftCornerPixel, tile.settings.zoomScale);
		    tile.settings.leftLongitude = upperLeft.x; // Lb
		    tile.settings.topLatitude = upperLeft.y; // Tb
			rightCornerPixel.x += distortMargin;
			rightCornerPixel.y += distortMargin;
			PixelPoint lowerRight = projection.pixelToLatLng(rightCornerPixel, tile.settings.zoomScale);
		    tile.settings.rightLongitude = lowerRight.x; // Rb
		    tile.settings.bottomLatitude = lowerRight.y; // Bb
		    
			tile.cacheIndex = i;
			// Marks the slot as recently used so findOldestSlot evicts it last.
			setLastTime(i, System.currentTimeMillis());
		    return true;
		}

		return false;
	}
	
	/**
	 * Takes the lowest-index uncached slot; only when all 30 are cached does it pick the smallest
	 * lastTimeMillis, with ties going to the lower index because the comparison is strict.
	 */
	public int findOldestSlot()
	{
		boolean found = false;
		int     slot = 0;
		int i;
		for(i=0; i<30; i++){
			if(slots[i].cached == false){
				found = true;
				slot = i;
				break;
			}
		}
		
		if(!found){
			long oldestTime = slots[0].lastTimeMillis;
			slot = 0;
			for(i=1; i<30; i++){
				if(slots[i].lastTimeMillis < oldestTime){
					oldestTime = slots[i].lastTimeMillis;
					slot = i;
				}
			}
		}
		
		return slot;
	}
	
	public boolean storeTile(TileRequest tile)
	{
		boolean ok = false;
		// Returns false without touching any slot when there is no bitmap.
		if(tile.bitmap == null)
	    	return false;
	    
		int slot = findOldestSlot();
		// The slot is persisted as uncached before its file is overwritten, so if saveBitmap fails
		// it stays uncached and prepareTile skips it instead of pairing old bounds with a new or
		// partial image.
		setCached(slot, false);
		
		if(saveBitmap(slot, tile.bitmap)){
			PixelPoint leftCornerPixel;
			PixelPoint rightCornerPixel;
			PixelPoint centerPixel;
			centerPixel = projection.latLngToPixel(tile.settings.latitude, tile.settings.longitude, tile.settings.zoomScale);
			leftCornerPixel = projection.createPoint(centerPixel.x, centerPixel.y);
			rightCornerPixel = projection.createPoint(leftCornerPixel.x, leftCornerPixel.y);
			// Bounds are the centre plus or minus 320 px at the request zoom, matching the 640 px
			// image that prepareTile crops from.
			leftCornerPixel.x  -= 320;
			leftCornerPixel.y  -= 320;
			PixelPoint upperLeft = projection.pixelToLatLng(leftCornerPixel, tile.settings.zoomScale);
			tile.settings.leftLongitude = upperLeft.x; // Lb
			tile.settings.topLatitude = upperLeft.y; // Tb
			rightCornerPixel.x += 320;
			rightCornerPixel.y += 320;
			PixelPoint lowerRight = projection.pixelToLatLng(rightCornerPixel, tile.settings.zoomScale);
			tile.settings.rightLongitude = lowerRight.x; // Rb
			tile.settings.bottomLatitude = lowerRight.y; // Bb
			tile.settings.cached = true;
		    // storeTile records size 2 for every slot it writes, whatever size the request had;
		    // this also changes the caller's settings object.
		    if(tile.settings.size != 2)
		    	tile.settings.size  = 2;
		    tile.settings.lastTimeMillis = System.currentTimeMillis();
		    updateSlot(slot, tile.settings);
		    ok = true;
		}
		return ok;
	}
	
	public boolean loadTile(TileRequest tile)
	{
		// Keeps references, not copies, and marks the shared settings cached, so later edits to
		// the caller's ImageRequest affect selectMap.
		currentBitmap = tile.bitmap;
	    currentSettings = tile.settings;
	    currentSettings.cached = true;
	    return true;
	}
	
	/**
	 * Throws if loadTile has not given a bitmap yet.
	 */
	public Bitmap getMapBitmap()
	{
		// copy returns a separate mutable bitmap, so drawing on it leaves the in-memory tile
		// unchanged.
		return currentBitmap.copy(currentBitmap.getConfig(), true);
	}
	
	public ImageRequest getMapRequest()
	{
		return currentSettings;
	}
	
	/**
	 * With bounds built by prepareTile at size 0, a point more than 40 px from the tile centre at
	 * that zoom falls outside and gives false.
	 */
	public boolean selectMap(double lat, double lng, int type, int resolution,
	    int zoom, int size, String language)
	{
		if(currentBitmap == null)
			return false;
		if(currentSettings == null)
			return false;
		if(currentSettings.cached == false)
			return false;
		if(type != currentSettings.mapType)
			return false;
		if(resolution != currentSettings.resolution)
			return false;
		  if(zoom != currentSettings.zoomScale)
		    	return false;
		  if(size != currentSettings.size)
		    	return false;
		  if(!language.equals(currentSettings.language))
			    return false;
			  
		if(lng < currentSettings.leftLongitude ||
	       lng > currentSettings.rightLongitude ||
	       lat > currentSettings.topLatitude || 
	       lat < currentSettings.bottomLatitude)
	       return false;
			
		return true;
	}
	
	public PixelPoint offsetOf(double lat1, double lng1, double lat2, double lng2, int zoom)
	{
		return projection.pixelDistance(lat1, lng1, lat2, lng2, zoom);
	}
	
	boolean saveBitmap(int slot, Bitmap bitmap)
	{
		// Any IOException or NullPointerException gives false; the stream is closed either way.
		String fileName = activity.cacheManager.getCachedMapPath(slot);
	    boolean ok = false;
        File file = new File(fileName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
	        BufferedOutputStream bos = new BufferedOutputStream(fos);
	        // PNG is lossless, so the quality argument 90 has no effect.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
	        bos.flush();
	        bos.close();
	        ok = true;
		}catch(IOException | NullPointerException e){
			
        }
		return ok;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; from Honeycomb on the bitmap is
	 * decoded mutable directly, while older versions pass the decoded bitmap to
	 * activity.copyBitmapThroughFile.
	 */
	Bitmap loadBitmap(int slot){
		String file = activity.cacheManager.getCachedMapPath(slot);
		Bitmap mutableBitmap;
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		     BitmapFactory.Options options = new BitmapFactory.Options();
		     options.inMutable = true;
		     mutableBitmap = BitmapFactory.decodeFile(file, options); // could be modified in place
	    }else{
		     Bitmap bitmap = BitmapFactory.decodeFile(file);
		     mutableBitmap = activity.copyBitmapThroughFile(bitmap);
	    }
		
		return mutableBitmap;
	}
}
