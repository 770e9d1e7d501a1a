/*
 * Reads and writes the app's persistent settings in several SharedPreferences files, each group of
 * related keys in its own file. Callers use public fields as the in-memory copy: a load method
 * fills them from storage, other code changes them, and a save method writes them back. attach
 * must run first, because every method reaches storage through the context it sets. Most load and
 * save methods are plain key-by-key copies. The camera methods also read defaults from the open
 * camera and use loaded flags, so a save runs only after its matching load. The two map loaders
 * reset their saved map when the device language has changed.
 */
package com.solmebex.weather.timestamp.camera.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;

import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.config.DisplayConfig;
import com.solmebex.weather.timestamp.camera.menu.CameraSettings;
import com.solmebex.weather.timestamp.camera.util.PreferenceUtils;

import java.util.Locale;

/** Loads and saves the app's values kept in SharedPreferences,
 * so that they persist from one run of the app to the next.
 */
public class PreferenceStore {

	/**
	 * Both fields point at the same activity once attach has run. Until then they are null, so any
	 * load or save called before attach fails on its first line.
	 */
	Context context;
	MainActivity activity;
	
	/**
	 * Must be called before any other method here; the activity doubles as the Context for every
	 * getSharedPreferences call.
	 */
	public void attach(MainActivity attachActivity){
		activity = attachActivity;
		context = attachActivity;
	}

	/**
	 * Both flags start at 0 and take a new value only in loadPlayRatingPrefs; no method in this
	 * class writes them back.
	 */
	public int playRatingFlag = 0;
	public int shareAppFlag = 0;
	/**
	 * Reads the two flags from their own preferences file, using 0 when a key is missing.
	 */
	public void loadPlayRatingPrefs(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_PlayRating", Context.MODE_PRIVATE);
		playRatingFlag = sharedPreferences.getInt("play_rating_flag", 0);
		shareAppFlag = sharedPreferences.getInt("share_app_flag", 0);
	}
	
	
	/**
	 * Field initializers equal the defaults passed to the getters in loadAppPrefs, so the values
	 * in use before the first load match what a fresh install reads.
	 */
	public int appUsedCount = 1;
	public boolean skipPhotoPoiPrompt = false;
	public boolean addDatetime = true;
	public boolean pstlWeek = true;
	public boolean pstlHour24 = false;
	public int paintTpBg = 100;
	public int paintTpFg = 78;
	public int paintFuncIndex = 0;
	
	/**
	 * Nineteen checkbox flags. Each name's two digits also end its storage key, pstl_cbx_v2_
	 * followed by those digits. All default to true when read from storage.
	 */
	public boolean pstlCbx00 = true, pstlCbx01 = true, pstlCbx02 = true;
	public boolean pstlCbx10 = true, pstlCbx11 = true, pstlCbx12 = true;
	public boolean pstlCbx20 = true, pstlCbx21 = true, pstlCbx22 = true;
	public boolean pstlCbx30 = true, pstlCbx31 = true;
	public boolean pstlCbx40 = true, pstlCbx41 = true;
	public boolean pstlCbx50 = true, pstlCbx51 = true;
	public boolean pstlCbx60 = true, pstlCbx70 = true;
	public boolean pstlCbx80 = true, pstlCbx81 = true;
	/**
	 * Colors are packed ARGB ints from android.graphics.Color, stored and read with putInt and
	 * getInt.
	 */
	public int pstlColorBg  =  Color.GRAY;
	public int pstlColorAddr = Color.WHITE;
	public int pstlColorLatlng = Color.WHITE;
	public int pstlColorWeather = Color.WHITE;
	public int pstlColorDatetime = Color.WHITE;
	
	/**
	 * Fills the general app fields from one file. A missing key gives the same constant as the
	 * field initializer, except the recommend-dialog flag, whose default depends on the store
	 * channel.
	 */
	public void loadAppPrefs(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" +"_ForNotCamera" + ".ini", Context.MODE_PRIVATE);
		// Holds the count as stored. The increment happens on save, not here.
		appUsedCount = sharedPreferences.getInt("app_used_count", 1);
		// The default for the recommend dialog flag depends on the store channel, so a fresh
		// install hides the dialog only when the store channel equals the configured
		// hidden index; a stored value always wins over either default.
		if (AppPaths.storeChannel == DisplayConfig.recommendHiddenIndex)
			skipPhotoPoiPrompt = sharedPreferences.getBoolean("recommend_dlg_dont_show", true);
		else
			skipPhotoPoiPrompt = sharedPreferences.getBoolean("recommend_dlg_dont_show", false);
		addDatetime = sharedPreferences.getBoolean("add_datetime", true);
		pstlWeek = sharedPreferences.getBoolean("pstl_week", true);
		pstlHour24 = sharedPreferences.getBoolean("pstl_hour24", false);
		paintTpBg = sharedPreferences.getInt("paint_style_tp_bg", 100);
		paintTpFg = sharedPreferences.getInt("paint_style_tp_fg", 78);
		// Each key string must match its partner in saveAppPrefs exactly. A different key would
		// read its default every time and leave the saved value orphaned.
		paintFuncIndex = sharedPreferences.getInt("paint_style_func_index_v2", 0);
		
		pstlCbx00 = sharedPreferences.getBoolean("pstl_cbx_v2_00", true);
		pstlCbx01 = sharedPreferences.getBoolean("pstl_cbx_v2_01", true);
		pstlCbx02 = sharedPreferences.getBoolean("pstl_cbx_v2_02", true);
		pstlCbx10 = sharedPreferences.getBoolean("pstl_cbx_v2_10", true);
		pstlCbx11 = sharedPreferences.getBoolean("pstl_cbx_v2_11", true);
		pstlCbx12 = sharedPreferences.getBoolean("pstl_cbx_v2_12", true);
		pstlCbx20 = sharedPreferences.getBoolean("pstl_cbx_v2_20", true);
		pstlCbx21 = sharedPreferences.getBoolean("pstl_cbx_v2_21", true);
		pstlCbx22 = sharedPreferences.getBoolean("pstl_cbx_v2_22", true);
		pstlCbx30 = sharedPreferences.getBoolean("pstl_cbx_v2_30", true);
		pstlCbx31 = sharedPreferences.getBoolean("pstl_cbx_v2_31", true);
		pstlCbx40 = sharedPreferences.getBoolean("pstl_cbx_v2_40", true);
		pstlCbx41 = sharedPreferences.getBoolean("pstl_cbx_v2_41", true);
		pstlCbx50 = sharedPreferences.getBoolean("pstl_cbx_v2_50", true);
		pstlCbx51 = sharedPreferences.getBoolean("pstl_cbx_v2_51", true);
		pstlCbx60 = sharedPreferences.getBoolean("pstl_cbx_v2_60", true);
		pstlCbx70 = sharedPreferences.getBoolean("pstl_cbx_v2_70", true);
		pstlCbx80 = sharedPreferences.getBoolean("pstl_cbx_v2_80", true);
		pstlCbx81 = sharedPreferences.getBoolean("pstl_cbx_v2_81", true);
		// A missing color key falls back to gray for the background and white for the text colors,
		// matching the initializers.
		pstlColorBg = sharedPreferences.getInt("pstl_color_bg", Color.GRAY);
		pstlColorAddr = sharedPreferences.getInt("pstl_color_addr", Color.WHITE);
		pstlColorLatlng = sharedPreferences.getInt("pstl_color_latlng", Color.WHITE);
		pstlColorWeather = sharedPreferences.getInt("pstl_color_weather", Color.WHITE);
		pstlColorDatetime = sharedPreferences.getInt("pstl_color_datetime", Color.WHITE);
	}
	
	/**
	 * Writes every field that loadAppPrefs reads, to the same file, in one editor. commit writes
	 * on the calling thread before returning.
	 */
	public void saveAppPrefs(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
			"JK.Fantasy" +"_ForNotCamera" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stores one more than the in-memory count, which itself is left unchanged. Example: load
		// reads 3, and every save in that run writes 4. The stored count rises by one per
		// load-and-save cycle, not per save call.
		editor.putInt("app_used_count", appUsedCount + 1);
		editor.putBoolean("recommend_dlg_dont_show", skipPhotoPoiPrompt);
		editor.putBoolean("add_datetime", addDatetime);
		editor.putBoolean("pstl_week", pstlWeek);
		editor.putBoolean("pstl_hour24", pstlHour24);
		editor.putInt("paint_style_tp_bg", paintTpBg);
		editor.putInt("paint_style_tp_fg", paintTpFg);
		editor.putInt("paint_style_func_index_v2", paintFuncIndex);
		
		editor.putBoolean("pstl_cbx_v2_00", pstlCbx00);
		editor.putBoolean("pstl_cbx_v2_01", pstlCbx01);
		editor.putBoolean("pstl_cbx_v2_02", pstlCbx02);
		editor.putBoolean("pstl_cbx_v2_10", pstlCbx10);
		editor.putBoolean("pstl_cbx_v2_11", pstlCbx11);
		editor.putBoolean("pstl_cbx_v2_12", pstlCbx12);
		editor.putBoolean("pstl_cbx_v2_20", pstlCbx20);
		editor.putBoolean("pstl_cbx_v2_21", pstlCbx21);
		editor.putBoolean("pstl_cbx_v2_22", pstlCbx22);
		editor.putBoolean("pstl_cbx_v2_30", pstlCbx30);
		editor.putBoolean("pstl_cbx_v2_31", pstlCbx31);
		editor.putBoolean("pstl_cbx_v2_40", pstlCbx40);
		editor.putBoolean("pstl_cbx_v2_41", pstlCbx41);
		editor.putBoolean("pstl_cbx_v2_50", pstlCbx50);
		editor.putBoolean("pstl_cbx_v2_51", pstlCbx51);
		editor.putBoolean("pstl_cbx_v2_60", pstlCbx60);
		editor.putBoolean("pstl_cbx_v2_70", pstlCbx70);
		editor.putBoolean("pstl_cbx_v2_80", pstlCbx80);
		editor.putBoolean("pstl_cbx_v2_81", pstlCbx81);
		editor.putInt("pstl_color_bg", pstlColorBg);
		editor.putInt("pstl_color_addr", pstlColorAddr);
		editor.putInt("pstl_color_latlng", pstlColorLatlng);
		editor.putInt("pstl_color_weather", pstlColorWeather);
		editor.putInt("pstl_color_datetime", pstlColorDatetime);
	    editor.commit();
	}

	// written by SignatureStampActivity
	public String signatureText = "";
	public boolean signatureEnabled = false;

	/**
	 * Reads the signature text and its on/off flag from their own file. Both default to off and
	 * empty.
	 */
	public void loadSignatureStamp(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForSignatureStamp" + ".ini", Context.MODE_PRIVATE);
		signatureText = sharedPreferences.getString("signature_text", "");
		signatureEnabled = sharedPreferences.getBoolean("signature_stamp", false);
	}

	/**
	 * Null until loadSaveFolderPrefs runs.
	 */
	public String folderPath;
	/**
	 * The fallback used when no path is stored depends on whether the cache directory is empty:
	 * "default_new" if it is, "default_old" if not. A stored path always wins. The call needs
	 * activity.cacheManager to be set.
	 */
	public void loadSaveFolderPrefs(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForSaveFolder" + ".ini", Context.MODE_PRIVATE);
		if (activity.cacheManager.isCacheDirEmpty())
			folderPath = sharedPreferences.getString("saveFolderPath", "default_new");
		else
			folderPath = sharedPreferences.getString("saveFolderPath", "default_old");
	}
	
	/**
	 * Writes folderPath as the only key of the save-folder file. A null value removes the key, so
	 * the next load falls back to one of the two defaults.
	 */
	public void saveFolderPath(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForSaveFolder" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("saveFolderPath", folderPath);
		editor.commit();
	}


	
    /**
     * Clears both saved-map flags and commits each to its own file before asking the location
     * manager to refresh. After this, both the POI map and the cross map count as unsaved.
     */
    public void resetPoiMap()
    {
    	poiSavedMapSaved = false;
    	savePoiMapPrefs();
    	
    	crossSavedMapSaved = false;
    	saveCrossMapPrefs();
    	
		activity.locationManager.refreshMap();
    }
    
    /**
     * Clears only the cross map and leaves the POI map flag alone. It also calls resetMapFailures
     * after the refresh, which resetPoiMap does not.
     */
    public void resetCrossMap()
    {
    	crossSavedMapSaved = false;
    	saveCrossMapPrefs();
    	
		activity.locationManager.refreshMap();
		activity.locationManager.resetMapFailures();
    }
    
	/**
	 * Before loadPoiMapPrefs runs, the coordinates are 0.0. After a load with no stored value,
	 * they take the fixed fallback coordinates passed there. The language records which locale the
	 * saved map was made for.
	 */
	public boolean poiSavedMapSaved = false;
	public double poiSavedMapLatitude = 0.0;
	public double poiSavedMapLongitude = 0.0;
	public String poiSavedLanguage = "en";
	
	/**
	 * Four free text lines stored in the same file as the POI map and written back by
	 * savePoiMapPrefs.
	 */
	public String nmLine1 = "";
	public String nmLine2 = "";
	public String nmLine3 = "";
	public String nmLine4 = "";
	
	/**
	 * Reads the saved POI map state and the four text lines. It then marks the saved map unusable
	 * if it was saved under a different language from the current locale.
	 */
	public void loadPoiMapPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_PoiMap_V1.2.2.ini", Context.MODE_PRIVATE);
		poiSavedMapSaved = sharedPreferences.getBoolean("poi_saved_map_saved", false);
		// poiSavedMapSaved defaults to false, which marks an unset position as
		// unused.
		poiSavedMapLatitude = PreferenceUtils.getDouble(sharedPreferences, "poi_saved_map_latitude",	40.726767);
		poiSavedMapLongitude = PreferenceUtils.getDouble(sharedPreferences, "poi_saved_map_longitude",	- 74.077549);
		poiSavedLanguage = sharedPreferences.getString("poi_saved_language", "en");
		
		nmLine1 = sharedPreferences.getString("nm_line1", "");
		nmLine2 = sharedPreferences.getString("nm_line2", "");
		nmLine3 = sharedPreferences.getString("nm_line3", "");
		nmLine4 = sharedPreferences.getString("nm_line4", "");

		// The comparison ignores case. Example: stored "en" and device language "de" clears the
		// flag, commits it, and requests a map refresh. poiSavedLanguage keeps its old value here,
		// so this branch runs again on each load until something else stores the current language.
		if(!poiSavedLanguage.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
			poiSavedMapSaved = false;
			// Saving here writes every POI field, not just the flag, but all of them still hold
			// the values just read, so only the flag changes in storage.
			savePoiMapPrefs();
			
			activity.locationManager.refreshMap();
		}
	}
	
	/**
	 * Writes all POI map fields and the four text lines to the file that loadPoiMapPrefs reads.
	 */
	public void savePoiMapPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_PoiMap_V1.2.2.ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("poi_saved_map_saved", poiSavedMapSaved);
		// Doubles go through the PreferenceUtils helpers, so each key here must be read back with
		// PreferenceUtils.getDouble, not a plain getter.
		PreferenceUtils.putDouble(editor, "poi_saved_map_latitude", poiSavedMapLatitude);
		PreferenceUtils.putDouble(editor, "poi_saved_map_longitude", poiSavedMapLongitude);
		editor.putString("poi_saved_language", poiSavedLanguage);
		
		editor.putString("nm_line1", nmLine1);
		editor.putString("nm_line2", nmLine2);
		editor.putString("nm_line3", nmLine3);
		editor.putString("nm_line4", nmLine4);
		
	    editor.commit();
	}
	
	/**
	 * Two groups share one file and loadPoi. The first is the manual-position fields, with zoom
	 * level, the use-device-location switch, the edit switch, coordinates and four address lines.
	 * The second is the cross-map fields, which mirror the POI map fields.
	 */
	public float epMapZoomLevel = 15.0f;
	public boolean useDeviceLocation = true;
	public boolean epEnableEdit = false;
	public double manualLatitude = 0;
	public double manualLongitude = 0;
	public String manualStreet = "-";
	public String manualLocality = "-";
	public String manualAdminArea = "-";
	public String manualCountry = "-";
	public boolean crossSavedMapSaved = false;
	public double crossSavedMapLatitude = 0.0;
	public double crossSavedMapLongitude = 0.0;
	public String crossSavedLanguage = "en";
	
	/**
	 * Reads both groups in one pass from the same file.
	 */
	public void loadPoi() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);
		epMapZoomLevel = sharedPreferences.getFloat("ep_mapZoomLevel", 15.0f);
		// Stored under the key ep_autoPOI. A missing key means the device location is used.
		useDeviceLocation = sharedPreferences.getBoolean("ep_autoPOI", true);
		epEnableEdit = sharedPreferences.getBoolean("ep_enableEdit", false);
		// The manual coordinates share their fallback values with the POI map coordinates, while
		// the manual address lines fall back to "-".
		manualLatitude = PreferenceUtils.getDouble(sharedPreferences, "ep_latitude", 40.726767);
		manualLongitude = PreferenceUtils.getDouble(sharedPreferences, "ep_longitude", - 74.077549);
		manualStreet = sharedPreferences.getString("ep_line1", "-");
		manualLocality = sharedPreferences.getString("ep_line2", "-");
		manualAdminArea = sharedPreferences.getString("ep_line3", "-");
		manualCountry = sharedPreferences.getString("ep_line4", "-");
		
		crossSavedMapSaved = sharedPreferences.getBoolean("cross_saved_map_saved", false);
		// Unlike the POI map, the cross-map coordinates fall back to 0.0.
		crossSavedMapLatitude = PreferenceUtils.getDouble(sharedPreferences, "cross_saved_map_latitude", 0.0);
		crossSavedMapLongitude = PreferenceUtils.getDouble(sharedPreferences, "cross_saved_map_longitude", 0.0);
		crossSavedLanguage = sharedPreferences.getString("cross_saved_language", "en");
		
		// Same language check as in loadPoiMapPrefs: a mismatch clears and commits the cross-map
		// flag and requests a refresh, and crossSavedLanguage is not updated here.
		if(!crossSavedLanguage.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
			crossSavedMapSaved = false;
			saveCrossMapPrefs();
			
			activity.locationManager.refreshMap();
		}
	}
	
	/**
	 * Writes only the cross-map fields and two map settings taken from cameraSettings. The
	 * manual-position fields read by loadPoi are not written here.
	 */
	public void saveCrossMapPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putBoolean("cross_saved_map_saved", crossSavedMapSaved);
		PreferenceUtils.putDouble(editor, "cross_saved_map_latitude", crossSavedMapLatitude);
		PreferenceUtils.putDouble(editor, "cross_saved_map_longitude", crossSavedMapLongitude);
		
		// Copies the current camera-menu zoom scale and map size, both held as strings, so they
		// are stored next to the cross map they go with.
		editor.putString("cross_saved_mapZoomScale", cameraSettings.mapZoomScale);
		editor.putString("cross_saved_mapSize", cameraSettings.mapSize);
		editor.putString("cross_saved_language", crossSavedLanguage);
    	
	    editor.commit();
	}

	/**
	 * Cached weather result: a cached flag, the time it was taken, the position it was taken for,
	 * and a condition code and temperature.
	 */
	public boolean wiIsCached = false;
	public long wiLastTimeMilli = 0;
	public double wiLatitude = 0.0;
	public double wiLongitude = 0.0;
	public int wiConditionCode = 3200;
	public int wiConditionTemp = 0;
	
	/**
	 * Reads the cached weather from its own file. Every value except the cached flag resets to a
	 * constant when its key is missing.
	 */
	public void loadWeatherInfoPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForWeatherInfo" + ".ini", Context.MODE_PRIVATE);
		// The fallback is the field's current value rather than a constant. A missing key
		// therefore keeps whatever is in memory: false at startup, or a value set earlier in this
		// run.
		wiIsCached = sharedPreferences.getBoolean("wi_is_cached", wiIsCached);
		wiLastTimeMilli = sharedPreferences.getLong("wi_last_time_milli", 0);
		wiLatitude = PreferenceUtils.getDouble(sharedPreferences, "wi_latitude", 0.0);
		wiLongitude = PreferenceUtils.getDouble(sharedPreferences, "wi_longitude", 0.0);
		wiConditionCode = sharedPreferences.getInt("wi_conditioncode", 3200);
		wiConditionTemp = sharedPreferences.getInt("wi_conditiontemp", 0);
	}
	
	/**
	 * Writes all six weather fields. The time uses putLong, to match getLong in the loader.
	 */
	public void saveWeatherInfoPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForWeatherInfo" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("wi_is_cached", wiIsCached);
		editor.putLong("wi_last_time_milli", wiLastTimeMilli);
		PreferenceUtils.putDouble(editor, "wi_latitude", wiLatitude);
		PreferenceUtils.putDouble(editor, "wi_longitude", wiLongitude);
		editor.putInt("wi_conditioncode", wiConditionCode);
		editor.putInt("wi_conditiontemp", wiConditionTemp);
	    editor.commit();
	}
	

	// cameraChoice: "0" = back camera, "1" = front camera
	public CameraSettings cameraSettings = new CameraSettings();
	/**
	 * Each flag is set by its load method and checked by the matching save method. Without them, a
	 * save before the first load would overwrite stored camera values with in-memory defaults.
	 */
	boolean cameraChoiceLoaded = false;
	boolean cameraSettingsLoaded = false;
	boolean secondCameraSettingsLoaded = false;
	boolean cameraOptionsLoaded = false;

	
	
	/**
	 * Seven slots that hold the order of the filename parts as tokens. The defaults put custom1,
	 * the counter, date-time, custom2, address, lat-lng and custom3 in that order.
	 */
	public String filenameOrder0 = "custom1";
	public String filenameOrder1 = "cumulative";
	public String filenameOrder2 = "datetime";
	public String filenameOrder3 = "custom2";
	public String filenameOrder4 = "address";
	public String filenameOrder5 = "latlng";
	public String filenameOrder6 = "custom3";
	
	/**
	 * Whether each filename part is included, by default only the date-time part.
	 */
	public boolean ffnCustom1Cb = false;
	public boolean cumulativeEnabled = false;
	public boolean ffnDatetimeCb = true;
	public boolean ffnCustom2Cb = false;
	public boolean ffnAddressCb = false;
	public boolean ffnLatlngCb = false; 
	public boolean ffnCustom3Cb = false;
	
	/**
	 * Sub-options for the date-time, address and lat-lng parts of the filename.
	 */
	public boolean ffnDatetimeYmdCb = true;
	public boolean ffnDatetimeWeekCb = false;
	public boolean ffnDatetimeHmsCb = true;
	public boolean ffnDatetime24Cb = false;
	
	public boolean ffnAddressLine4Cb = true;
	public boolean ffnAddressLine3Cb = true;
	public boolean ffnAddressLine2Cb = true;
	public boolean ffnAddressLine1Cb = true;
	
	public boolean ffnLatlngDecimalCb = true;
	public boolean ffnLatlngDmsCb = true;
	
	/**
	 * Default texts for the three custom parts. The counter is kept as a string starting at "1".
	 */
	public String ffnCustom1Et = "[Nova.Works]";
	public String cumulativeNumber = "1";
	public String ffnCustom2Et = "[Tourism]";
	public String ffnCustom3Et = "[WithSomebody]";
	
	/**
	 * Reads the stored camera face only on the first call. The default is "0" when the device has
	 * a back camera and "1" when it has only a front camera. With neither, cameraFace is left
	 * untouched.
	 */
	public void loadCameraChoice(){
		if( !cameraChoiceLoaded ) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
			if( activity.cameraController.hasBackCamera ) {
				cameraSettings.cameraFace = sharedPreferences.getString("cameraChoice", String.valueOf(0));
			} else if( activity.cameraController.hasFrontCamera ) {
				cameraSettings.cameraFace = sharedPreferences.getString("cameraChoice", String.valueOf(1));
			}
		}
		// The flag is set even on repeat calls and when no camera exists, so saveCameraChoice is
		// allowed from then on.
		cameraChoiceLoaded = true;
	}
	
	/**
	 * Reads the settings of the first camera. Only options listed in options are loaded,
	 * and each default comes from the camera's current parameters, so an unset preference keeps
	 * the device's own value. The camera must already be open, since its parameters are read
	 * first.
	 */
	public void loadCameraSettings(){
		// The camera choice, both cameras' settings and the camera options all live in this one
		// file, kept apart by key names.
		SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
		// The parameters are read once, and every default below comes from this snapshot of the
		// open camera.
		Camera.Parameters parameters = activity.cameraController.camera.getParameters();
		// Only options present in the controller's list are read. Ids outside 1 to 9 fall through
		// every branch and are ignored.
		for(int i=0;i<activity.cameraController.options.size();i++) {
			int option = activity.cameraController.options.get(i).id;
			// option types: 1 flash, 2 scene, 3 exposure, 4 white balance, 5 ISO, 6 effect, 7 focus, 8 antibanding, 9 picture size
			if( option == 1 ) {
				cameraSettings.flash = sharedPreferences.getString("flash", parameters.getFlashMode());
			} else if( option == 2 ) {
				cameraSettings.scene = sharedPreferences.getString("scene", parameters.getSceneMode());
			} else if( option == 3 ) {
				cameraSettings.exposure = sharedPreferences.getString("exposure", String.valueOf(parameters.getExposureCompensation()));
			} else if( option == 4 ) {
				cameraSettings.whiteBalance = sharedPreferences.getString("whiteBalance", parameters.getWhiteBalance());
			} else if( option == 5 ) {
				// fall back to the first supported ISO value when none is found
				String defaultIso = activity.cameraController.getIso(parameters);
				// If the camera reports no ISO, the first supported value becomes both the stored
				// default and backCameraIso. isoValues must then hold at least one entry.
				if( defaultIso == null ) {
					activity.cameraController.backCameraIso = activity.cameraController.isoValues.get(0);
					defaultIso = activity.cameraController.backCameraIso;
				}
				cameraSettings.iso = sharedPreferences.getString("iso", defaultIso);
				// Sets the controller's back-camera ISO to whatever was loaded, stored or default,
				// so the two agree.
				activity.cameraController.backCameraIso = cameraSettings.iso;
			} else if( option == 6 ) {
				cameraSettings.effect = sharedPreferences.getString("effect", parameters.getColorEffect());
			} else if( option == 7 ) {
				cameraSettings.focus = sharedPreferences.getString("focus", parameters.getFocusMode());
			} else if( option == 8 ) {
				cameraSettings.antibanding = sharedPreferences.getString("antibanding", parameters.getAntibanding());
			} else if( option == 9 ) {
				// The preferred size comes from findPictureSize, or from the camera's current size
				// if that returns null. The stored width and height override either one.
				Camera.Size currentPictureSize = parameters.getPictureSize();
				Camera.Size defaultPictureSize = activity.cameraController.findPictureSize();
				if( defaultPictureSize == null ) {
					defaultPictureSize = currentPictureSize;
				}
				cameraSettings.pictureWidth = sharedPreferences.getString("pictureWidth", String.valueOf(defaultPictureSize.width));
				cameraSettings.pictureHeight = sharedPreferences.getString("pictureHeight", String.valueOf(defaultPictureSize.height));
				// The size the controller actually uses after refreshPictureSize is recorded
				// separately in currentPictureWidth and currentPictureHeight, so it can differ
				// from the stored preferred size.
				activity.cameraController.refreshPictureSize();
				cameraSettings.currentPictureWidth = String.valueOf(activity.cameraController.pictureWidth);
				cameraSettings.currentPictureHeight = String.valueOf(activity.cameraController.pictureHeight);
			}
		}
		cameraSettingsLoaded = true;
	}
	
	/**
	 * Same as loadCameraSettings for the second camera. Every key carries a "1" suffix, and the
	 * ISO goes to frontCameraIso, so the two cameras keep separate stored values in the same file.
	 */
	public void loadSecondCameraSettings(){
		SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
		// Same flow as loadCameraSettings, but reads the "1"-suffixed keys, so the camera open at
		// call time must be the second one.
		Camera.Parameters parameters = activity.cameraController.camera.getParameters();
		for(int i=0;i<activity.cameraController.options.size();i++) {
			int option = activity.cameraController.options.get(i).id;
			if( option == 1 ) {
				cameraSettings.flash = sharedPreferences.getString("flash1", parameters.getFlashMode());
			} else if( option == 2 ) {
				cameraSettings.scene = sharedPreferences.getString("scene1", parameters.getSceneMode());
			} else if( option == 3 ) {
				cameraSettings.exposure = sharedPreferences.getString("exposure1", String.valueOf(parameters.getExposureCompensation()));
			} else if( option == 4 ) {
				cameraSettings.whiteBalance = sharedPreferences.getString("whiteBalance1", parameters.getWhiteBalance());
			} else if( option == 5 ) {
				// fall back to the first supported ISO value when none is found
				String defaultIso = activity.cameraController.getIso(parameters);
				if( defaultIso == null ) {
					// With no ISO reported, the first supported value becomes frontCameraIso
					// rather than backCameraIso.
					activity.cameraController.frontCameraIso = activity.cameraController.isoValues.get(0);
					defaultIso = activity.cameraController.frontCameraIso;
				}
				cameraSettings.iso = sharedPreferences.getString("iso1", defaultIso);
				activity.cameraController.frontCameraIso = cameraSettings.iso;
			} else if( option == 6 ) {
				cameraSettings.effect = sharedPreferences.getString("effect1", parameters.getColorEffect());
			} else if( option == 7 ) {
				cameraSettings.focus = sharedPreferences.getString("focus1", parameters.getFocusMode());
			} else if( option == 8 ) {
				cameraSettings.antibanding = sharedPreferences.getString("antibanding1", parameters.getAntibanding());
			} else if( option == 9 ) {
				Camera.Size currentPictureSize = parameters.getPictureSize();
				Camera.Size defaultPictureSize = activity.cameraController.findPictureSize();
				if( defaultPictureSize == null ) {
					defaultPictureSize = currentPictureSize;
				}
				cameraSettings.pictureWidth = sharedPreferences.getString("pictureWidth1", String.valueOf(defaultPictureSize.width));
				cameraSettings.pictureHeight = sharedPreferences.getString("pictureHeight1", String.valueOf(defaultPictureSize.height));
				activity.cameraController.refreshPictureSize();
				cameraSettings.currentPictureWidth = String.valueOf(activity.cameraController.pictureWidth);
				cameraSettings.currentPictureHeight = String.valueOf(activity.cameraController.pictureHeight);
			}
		}
		secondCameraSettingsLoaded = true;
	}
	
	/**
	 * Unlike loadCameraChoice, this method has no run-once guard, so each call re-reads every
	 * option. All values are strings; for example, gpsUse falls back to "2" and mapZoomScale to
	 * "15".
	 */
	public void loadCameraOptions()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
		cameraSettings.pictureQuality = sharedPreferences.getString("pictureQuality", String.valueOf(0));
		cameraSettings.gpsUse = sharedPreferences.getString("gpsUse", String.valueOf(2));
		cameraSettings.gpsPictureSave = sharedPreferences.getString("gpsPictureSave", String.valueOf(0));
		cameraSettings.mapType = sharedPreferences.getString("mapType", String.valueOf(0));
		cameraSettings.mapResolution = sharedPreferences.getString("mapResolution", String.valueOf(1));
		cameraSettings.mapZoomScale = sharedPreferences.getString("mapZoomScale", String.valueOf(15));
		cameraSettings.mapSize = sharedPreferences.getString("mapSize", String.valueOf(0));
		cameraSettings.photoViewer = sharedPreferences.getString("photoViewer", String.valueOf(0));
		cameraSettings.soundEnable = sharedPreferences.getString("soundEnable", String.valueOf(1));
		cameraSettings.warningDialogEnable = sharedPreferences.getString("warningDialogEnable", String.valueOf(1));
		cameraSettings.currentTimeMillis = sharedPreferences.getString("currentTimeMillis", "0");
		
		// Permits saveCameraOptions from now on.
		cameraOptionsLoaded = true;
	}

	/**
	 * Writes the camera face only after loadCameraChoice has run at least once.
	 */
	public void saveCameraChoice(){
		if( cameraChoiceLoaded ) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("cameraChoice", cameraSettings.cameraFace);
		    editor.commit();
		}
	}
	
	/**
	 * Writes only the keys whose option ids are in the controller's current list. Keys for options
	 * missing from the list keep their old stored values.
	 */
	public void saveCameraSettings(){
		if( cameraSettingsLoaded ) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			for(int i=0;i<activity.cameraController.options.size();i++) {
				int option = activity.cameraController.options.get(i).id;
				if( option == 1 ) {
					editor.putString("flash", cameraSettings.flash);
				} else if( option == 2 ) {
					editor.putString("scene", cameraSettings.scene);
				} else if( option == 3 ) {
					editor.putString("exposure", cameraSettings.exposure);
				} else if( option == 4 ) {
					editor.putString("whiteBalance", cameraSettings.whiteBalance);
				} else if( option == 5 ) {
					editor.putString("iso", cameraSettings.iso);
				} else if( option == 6 ) {
					editor.putString("effect", cameraSettings.effect);
				} else if( option == 7 ) {
					editor.putString("focus", cameraSettings.focus);
				} else if( option == 8 ) {
					editor.putString("antibanding", cameraSettings.antibanding);
				} else if( option == 9 ) {
					// The width and height are always written together, so their stored pair stays
					// consistent.
					editor.putString("pictureWidth", cameraSettings.pictureWidth);
					editor.putString("pictureHeight", cameraSettings.pictureHeight);
				}
			}
		    editor.commit();
		}
	}
	
	/**
	 * Writes the same cameraSettings fields under the "1"-suffixed keys. Call it only while those
	 * fields hold the second camera's values, or the first camera's settings land under the second
	 * camera's keys.
	 */
	public void saveSecondCameraSettings(){
		if( secondCameraSettingsLoaded ) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			for(int i=0;i<activity.cameraController.options.size();i++) {
				int option = activity.cameraController.options.get(i).id;
				if( option == 1 ) {
					editor.putString("flash1", cameraSettings.flash);
				} else if( option == 2 ) {
					editor.putString("scene1", cameraSettings.scene);
				} else if( option == 3 ) {
					editor.putString("exposure1", cameraSettings.exposure);
				} else if( option == 4 ) {
					editor.putString("whiteBalance1", cameraSettings.whiteBalance);
				} else if( option == 5 ) {
					editor.putString("iso1", cameraSettings.iso);
				} else if( option == 6 ) {
					editor.putString("effect1", cameraSettings.effect);
				} else if( option == 7 ) {
					editor.putString("focus1", cameraSettings.focus);
				} else if( option == 8 ) {
					editor.putString("antibanding1", cameraSettings.antibanding);
				} else if( option == 9 ) {
					editor.putString("pictureWidth1", cameraSettings.pictureWidth);
					editor.putString("pictureHeight1", cameraSettings.pictureHeight);
				}
			}
		    editor.commit();
		}
	}
	
	/**
	 * Writes the options only after loadCameraOptions has run, and stamps the save time in the
	 * same commit.
	 */
	public void saveCameraOptions(){
		if( cameraOptionsLoaded ) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("JK.Fantasy" + "_GpsMapCamera_V1.2.2" + ".ini", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("pictureQuality", cameraSettings.pictureQuality);
			editor.putString("gpsUse", cameraSettings.gpsUse);
			editor.putString("gpsPictureSave", cameraSettings.gpsPictureSave);
			editor.putString("mapType", cameraSettings.mapType);
			editor.putString("mapResolution", cameraSettings.mapResolution);
			editor.putString("mapZoomScale", cameraSettings.mapZoomScale);
			editor.putString("mapSize", cameraSettings.mapSize);
			editor.putString("photoViewer", cameraSettings.photoViewer);
			editor.putString("soundEnable", cameraSettings.soundEnable);
			editor.putString("warningDialogEnable", cameraSettings.warningDialogEnable);
			// The time is stored as a decimal string of epoch milliseconds; for example, 1000 ms
			// becomes "1000". The in-memory field is updated too, so it matches storage without a
			// reload.
			long currentTimeMillis = System.currentTimeMillis();
			cameraSettings.currentTimeMillis = String.valueOf(currentTimeMillis);
			editor.putString("currentTimeMillis", cameraSettings.currentTimeMillis);
		    editor.commit();
		}
	}


	//############################################################################
	//################################# EX EDITOR ################################
	//############################################################################
	public long externalEditTime;
	
	/**
	 * Reads one stored time from its own file, with 0 when no time is stored.
	 */
	public void loadEditState() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForPhotoExEditor" + ".ini", Context.MODE_PRIVATE);
		externalEditTime = sharedPreferences.getLong("time_for_launch_ex_editor", 0);
	}
	
	/**
	 * Writes externalEditTime back under the same key that loadEditState reads.
	 */
	public void saveEditTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForPhotoExEditor" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("time_for_launch_ex_editor", externalEditTime);
	    editor.commit();
	}
	
	/**
	 * Reads the filename layout from its own file: the seven order slots, the part switches, their
	 * sub-options and the custom texts.
	 */
	public void loadFileNaming() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_forSaveFilenameFormat" + ".ini", Context.MODE_PRIVATE);
		
		// Order slots are stored as token strings, one per key, ffn_order0 to ffn_order6. A
		// missing key gives the same token as the field's initializer.
		filenameOrder0 = sharedPreferences.getString("ffn_order0", "custom1");
		filenameOrder1 = sharedPreferences.getString("ffn_order1", "cumulative");
		filenameOrder2 = sharedPreferences.getString("ffn_order2", "datetime");
		filenameOrder3 = sharedPreferences.getString("ffn_order3", "custom2");
		filenameOrder4 = sharedPreferences.getString("ffn_order4", "address");
		filenameOrder5 = sharedPreferences.getString("ffn_order5", "latlng");
		filenameOrder6 = sharedPreferences.getString("ffn_order6", "custom3");
		
		ffnCustom1Cb = sharedPreferences.getBoolean("ffn_custom1_cb", false);
		cumulativeEnabled = sharedPreferences.getBoolean("ffn_cumulative_cb", false);
		ffnDatetimeCb = sharedPreferences.getBoolean("ffn_datetime_cb", true);
		ffnCustom2Cb = sharedPreferences.getBoolean("ffn_custom2_cb", false);
		ffnAddressCb = sharedPreferences.getBoolean("ffn_address_cb", false);
		ffnLatlngCb = sharedPreferences.getBoolean("ffn_latlng_cb", false); 
		ffnCustom3Cb = sharedPreferences.getBoolean("ffn_custom3_cb", false);
		
		ffnDatetimeYmdCb = sharedPreferences.getBoolean("ffn_datetime_ymd_cb", true);
		ffnDatetimeWeekCb = sharedPreferences.getBoolean("ffn_datetime_week_cb", false);
		ffnDatetimeHmsCb = sharedPreferences.getBoolean("ffn_datetime_hms_cb", true);
		ffnDatetime24Cb = sharedPreferences.getBoolean("ffn_datetime_24_cb", false);
		
		ffnAddressLine4Cb = sharedPreferences.getBoolean("ffn_address_line4_cb", true);
		ffnAddressLine3Cb = sharedPreferences.getBoolean("ffn_address_line3_cb", true);
		ffnAddressLine2Cb = sharedPreferences.getBoolean("ffn_address_line2_cb", true);
		ffnAddressLine1Cb = sharedPreferences.getBoolean("ffn_address_line1_cb", true);
		
		ffnLatlngDecimalCb = sharedPreferences.getBoolean("ffn_latlng_decimal_cb", true);
		ffnLatlngDmsCb = sharedPreferences.getBoolean("ffn_latlng_dms_cb", true);
		
		// The counter is stored under the key ffn_cumulative_et, as text such as "1".
		ffnCustom1Et = sharedPreferences.getString("ffn_custom1_et", "[Nova.Works]");
		cumulativeNumber = sharedPreferences.getString("ffn_cumulative_et", "1");
		ffnCustom2Et = sharedPreferences.getString("ffn_custom2_et", "[Tourism]");
		ffnCustom3Et = sharedPreferences.getString("ffn_custom3_et", "[WithSomebody]");
	}
	
	/**
	 * Only the cumulative counter is written; all other filename format fields are read by
	 * loadFileNaming but never stored here, so changes to them do not persist through this
	 * method.
	 */
	public void saveCumulative() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_forSaveFilenameFormat" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Stores cumulativeNumber as it stands. Any change to the counter must be made to the
		// field before this call.
		editor.putString("ffn_cumulative_et", cumulativeNumber);
		
		editor.commit();
	}
	
	/**
	 * Two click counters, both 0 when their keys are missing.
	 */
	public int adRsmBtnClickCnt = 0;
	public int adRsmBtnClickTotCnt = 0;
	
	/**
	 * Reads the two counters from their own file.
	 */
	public void loadAdInfo() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForAdInfo" + ".ini", Context.MODE_PRIVATE);
		
		adRsmBtnClickCnt = sharedPreferences.getInt("ad_rsm_btn_click_cnt", 0);
		adRsmBtnClickTotCnt = sharedPreferences.getInt("ad_rsm_btn_click_tot_cnt", 0);
	}
	
	/**
	 * Writes both counters back in a single commit.
	 */
	public void saveAdInfo() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForAdInfo" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("ad_rsm_btn_click_cnt", adRsmBtnClickCnt);
		editor.putInt("ad_rsm_btn_click_tot_cnt", adRsmBtnClickTotCnt);
		
		editor.commit();
	}
	
	/**
	 * The initializers match the getter defaults in loadStaticMapPrefs: version 1, 50 remaining
	 * and 0 total.
	 */
	public int smapVersion = 1;
	public int smapRemainingTimes = 50;
	public int smapTotLoadedTimes = 0;
	
	/**
	 * Reads the static-map counters, then caps the remaining count at 250 and writes the capped
	 * value straight back.
	 */
	public void loadStaticMapPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForStaticMap" + ".ini", Context.MODE_PRIVATE);
		
		smapVersion = sharedPreferences.getInt("smap_version", 1);
		smapRemainingTimes = sharedPreferences.getInt("smap_remaining_times", 50);
		smapTotLoadedTimes = sharedPreferences.getInt("smap_tot_loaded_times", 0);
		
		// Example: a stored 300 becomes 250 and is committed at once, so later loads read 250.
		// Values of 250 or less, including negative ones, pass through unchanged.
		if(smapRemainingTimes > 250) {
			smapRemainingTimes = 250;
			saveStaticMapPrefs();
		}
	}
	
	/**
	 * Writes the remaining and total counts under the keys loadStaticMapPrefs reads.
	 */
	public void saveStaticMapPrefs() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"JK.Fantasy" + "_ForStaticMap" + ".ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("smap_remaining_times", smapRemainingTimes);
		editor.putInt("smap_tot_loaded_times", smapTotLoadedTimes);
		
		editor.commit();
	}
}
