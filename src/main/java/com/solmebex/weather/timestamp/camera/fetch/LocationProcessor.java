/*
 * Runs a background worker that, about once a second, turns a location into a pinned map bitmap,
 * an address and a weather condition, and publishes them into the shared LocationData results. The
 * location is either the manually set coordinates or the last one queued by the interaction
 * tracker. init must come before start, and suspendUpdates, resumeUpdates and stop act only after
 * start has set running. Each pass tries the map tile cache first, then downloads a static map
 * through fetchMap's keyed fallbacks, then resolves the address and the weather. Map, address and
 * weather calls each keep a failure counter that pauses further calls for about a second after
 * three failures in a row. results doubles as the lock that reloadPoi, reloadAddress, refreshMap
 * and the UI-thread ButtonUpdater share with the worker.
 */
package com.solmebex.weather.timestamp.camera.fetch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.billing.Base64;
import com.solmebex.weather.timestamp.camera.billing.SimpleCameraException;
import com.solmebex.weather.timestamp.camera.data.Constants;
import com.solmebex.weather.timestamp.camera.data.GeocoderFallback;
import com.solmebex.weather.timestamp.camera.data.ImageRequest;
import com.solmebex.weather.timestamp.camera.data.LocationData;
import com.solmebex.weather.timestamp.camera.data.MercatorProjection;
import com.solmebex.weather.timestamp.camera.data.TileRequest;
import com.solmebex.weather.timestamp.camera.data.WeatherCondition;
import com.solmebex.weather.timestamp.camera.data.YahooWeatherClient;
import com.solmebex.weather.timestamp.camera.util.GeoUtil;
import com.solmebex.weather.timestamp.camera.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;

public class LocationProcessor {

    /**
     * Weather refresh clock. run sets both fields to the same time, each weather check moves
     * lastFetchTime to now, and only a weather success moves lastLocationTime up to it. Their gap
     * in whole minutes decides whether weather that is already present is fetched again.
     */
    public long lastLocationTime;
    public long lastFetchTime;

    MainActivity activity;
    Context context;
    String threadName = "ThreadProcessor";
    ProcessorThread thread = null;
    public LocationData results = new LocationData();
    Geocoder geocoder = null;
    /**
     * settingsLock is held while the worker parses the camera settings strings. countLock guards
     * the static map quota counters in settings and their saving.
     */
    public Object settingsLock = new Object();
    public Object countLock = new Object();
    /**
     * For each of map, address and weather, FailCount counts failures since the last reset,
     * FailTotal keeps counting because the reset methods leave it alone, and FailTime is the clock
     * time of the first failure in the current run. The block window is measured from that time.
     */
    int mapFailCount = 0;
    int mapFailTotal = 0;
    long mapFailTime = 0;
    int addressFailCount = 0;
    int addressFailTotal = 0;
    long addressFailTime = 0;
    int weatherFailCount = 0;
    int weatherFailTotal = 0;
    long weatherFailTime = 0;

    /**
     * Clears the run of failures so the next isMapBlocked call lets requests through; mapFailTotal
     * is kept.
     */
    public void resetMapFailures(){
        mapFailCount = 0;
        mapFailTime = 0;
    }

    public void resetAddressFailures(){
        addressFailCount = 0;
        addressFailTime = 0;
    }

    public void resetWeatherFailures(){
        weatherFailCount = 0;
        weatherFailTime = 0;
    }

    /**
     * Blocks only after three failures, and only until more than 1000 ms have passed since the
     * first of them. For example, with failures at 0, 400 and 900 ms, a call at 950 ms returns
     * true, and a call at 1001 ms resets the counters and returns false. The check resets the
     * counters itself, so a call has a side effect.
     */
    boolean isMapBlocked(){
        boolean blocked = false;
        if (mapFailCount >= 3){
            if (System.currentTimeMillis() - mapFailTime > 1000){
                resetMapFailures();
            }else {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Same three-failure, one-second rule as isMapBlocked, applied to the address counters that
     * lookupAddress updates.
     */
    boolean isAddressBlocked(){
        boolean blocked = false;
        if (addressFailCount >= 3){
            if (System.currentTimeMillis() - addressFailTime > 1000){
                resetAddressFailures();
            }else {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Same three-failure, one-second rule, applied to the weather counters that
     * fetchWeatherForAddress updates.
     */
    boolean isWeatherBlocked(){
        boolean blocked = false;
        if (weatherFailCount >= 3){
            if (System.currentTimeMillis() - weatherFailTime > 1000){
                resetWeatherFailures();
            }else {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * paintFuncIndex picks which settings checkbox controls the map layer. Indexes 0 to 5 each
     * have one, and any other index turns the map layer off.
     */
    boolean isMapLayerEnabled(){
        boolean enabled;
        if (activity.settings.paintFuncIndex == 0){
            enabled = activity.settings.pstlCbx00;
        }else if (activity.settings.paintFuncIndex == 1){
            enabled = activity.settings.pstlCbx10;
        }else if (activity.settings.paintFuncIndex == 2){
            enabled = activity.settings.pstlCbx20;
        }else if (activity.settings.paintFuncIndex == 3){
            enabled = activity.settings.pstlCbx30;
        }else if (activity.settings.paintFuncIndex == 4){
            enabled = activity.settings.pstlCbx40;
        }else if (activity.settings.paintFuncIndex == 5){
            enabled = activity.settings.pstlCbx50;
        }else {
            enabled = false;
        }
        return enabled;
    }

    /**
     * The POI (address) layer has a checkbox only for indexes 0, 2, 3, 5, 6 and 8. Indexes 1, 4, 7
     * and any others turn it off, so the address step is skipped and the stored address is
     * cleared.
     */
    boolean isPoiLayerEnabled(){
        boolean enabled;
        if (activity.settings.paintFuncIndex == 0){
            enabled = activity.settings.pstlCbx01;
        }else if (activity.settings.paintFuncIndex == 2){
            enabled = activity.settings.pstlCbx21;
        }else if (activity.settings.paintFuncIndex == 3){
            enabled = activity.settings.pstlCbx31;
        }else if (activity.settings.paintFuncIndex == 5){
            enabled = activity.settings.pstlCbx51;
        }else if (activity.settings.paintFuncIndex == 6){
            enabled = activity.settings.pstlCbx60;
        }else if (activity.settings.paintFuncIndex == 8){
            enabled = activity.settings.pstlCbx80;
        }else {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Only indexes 0, 1 and 2 can turn on the weather layer. Any other index skips the weather
     * step but leaves results.weather as it was.
     */
    boolean isWeatherLayerEnabled(){
        boolean enabled;
        if (activity.settings.paintFuncIndex == 0){
            enabled = activity.settings.pstlCbx02;
        }else if (activity.settings.paintFuncIndex == 1){
            enabled = activity.settings.pstlCbx12;
        }else if (activity.settings.paintFuncIndex == 2){
            enabled = activity.settings.pstlCbx22;
        }else {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Must be called before start, because the worker and every fetch method reach settings, the
     * tile cache and resources through activity; context is the same object.
     */
    public void init(MainActivity activity){
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Each call builds a fresh thread that runs one step below normal priority, so the NEW-state
     * check passes for it. The outer running flag is what the other control methods test.
     */
    public void start(){
        thread = new ProcessorThread(activity);
        thread.setPriority(Thread.NORM_PRIORITY-1);
        if (thread.getState() == Thread.State.NEW){
            thread.start();
        }
        running = true;
    }

    /**
     * Only sets the flag. The worker honours it at its next 100 ms sleep tick, so a pass already
     * under way finishes and publishes first.
     */
    public void suspendUpdates(){
        if (running) {
            thread.suspendWorker();
        }
    }

    /**
     * Clears the flag and wakes a worker that is waiting on pauseLock; notifyAll must happen under
     * the same lock as the wait.
     */
    public void resumeUpdates(){
        if (running) {
            thread.resumeWorker();
        }
    }

    /**
     * Clearing the worker's flag ends the loop at its next check. The interrupt cuts short a sleep
     * or a pause wait, and clearing the outer flag also stops resolveWeather's polling loops.
     */
    public void stop(){
        if (running) {
            thread.stopWorker();
            thread.interrupt();
            running = false;
        }
    }

    /** Base address of the static map service; runs may point it at a stand-in. */
    public static String mapBaseUrl = "https://maps.googleapis.com/maps/api/staticmap";
    /** Location updates counted since the tracker last (re)started; reset under interactionTracker.lock. */
    public int updateState = 0;

    /** The place changed (Edit POI): the next pass takes the new place and fetches its weather. */
    public void reloadPoi(){
        // Also stops the fallback branches from re-using the old place, because they fire only
        // when results.location is non-null.
        synchronized (results) {
            results.location = null;
            results.weather = null;
        }
    }

    /** The next pass builds or looks up the address again. */
    public void reloadAddress(){
        synchronized (results) {
            results.address = null;
        }
    }

    /** Drops the map in use so the next pass selects or fetches one anew. */
    public void refreshMap(){
        synchronized (results) {
            results.bitmap = null;
        }
    }

    /**
     * Outer flag. Inside ProcessorThread the name running means the thread's own field, so the
     * worker reaches this one as LocationProcessor.this.running, and resolveWeather tests both.
     */
    boolean running = false;
    /**
     * fetchCount and processedCount go up once for each location taken. fetchCount's parity also
     * picks the simulation point. mapCount counts passes that needed a map, and mapSuccessCount
     * counts maps found ready at the start of the step. pinCount and lastMapId record maps loaded
     * from a cached tile, and altMapCount and lastAltMapId record downloaded ones. Both ids stay
     * -1 until the first such map.
     */
    int fetchCount = 0;
    public int processedCount = 0;
    int mapDownloadCount = 0;
    int addressCount = 0;
    int weatherCount = 0;
    public int mapCount = 0;
    public int mapSuccessCount = 0;
    public int pinCount = 0;
    public int altMapCount = 0;
    public int lastMapId = -1;
    public int lastAltMapId = -1;

    /**
     * Per-pass copies of the camera settings are held in fields, so that the map steps, drawPin
     * and the cache keys of one pass all see the same values even if settings change mid-pass.
     */
    class ProcessorThread extends Thread{
        Activity hostActivity;
        /**
         * This field hides the outer running field. stopWorker clears this one, while stop clears
         * both.
         */
        public boolean running = true;
        int gpsUse;
        int gpsPictureSave;
        int mapType;
        int mapResolution;
        int mapZoomScale;
        int mapSize;
        String language;

        ProcessorThread(Activity activity){
            this.hostActivity = activity;
        }

        // Synchronization between special suspend/resume
        private Object pauseLock = new Object();
        /**
         * Guarded by pauseLock; the worker only waits on it between passes, never inside a pass.
         */
        private boolean paused = false;

        public void suspendWorker(){
            synchronized (pauseLock){
                paused = true;
            }
        }

        public void resumeWorker(){
            synchronized (pauseLock){
                paused = false;
                pauseLock.notifyAll();
            }
        }

        public void stopWorker(){
            running = false;
        }

        /**
         * Sets both weather timestamps equal, so on the first pass the gap is 0 minutes and
         * weather is fetched only because results.weather is still null.
         */
        @Override
        public void run(){
            lastFetchTime = System.currentTimeMillis();
            lastLocationTime = lastFetchTime;
            while (running && !isInterrupted()) {
                // Read the current map settings
                synchronized (settingsLock) {
                    // The settings are strings. A non-numeric value throws NumberFormatException,
                    // which nothing in run catches, so the worker would end.
                    gpsUse = Integer.parseInt(activity.settings.cameraSettings.gpsUse);
                    gpsPictureSave = Integer.valueOf(activity.settings.cameraSettings.gpsPictureSave);
                    mapType = Integer.valueOf(activity.settings.cameraSettings.mapType);
                    mapResolution = Integer.valueOf(activity.settings.cameraSettings.mapResolution);
                    mapZoomScale = Integer.valueOf(activity.settings.cameraSettings.mapZoomScale);
                    mapSize = Integer.valueOf(activity.settings.cameraSettings.mapSize);
                    // The language is taken from the default locale on every pass and is part of
                    // the cache key and of the map request, so a locale change makes a different
                    // map.
                    language = Locale.getDefault().getLanguage();
                }
                // GPS use 0 turns the overlay off. The results are cleared so the UI and the capture
                // code see nothing stale.
                if (gpsUse != 0) {
                    // useDeviceLocation false means the manual coordinates are used. True means
                    // the locations queued by the interaction tracker are processed.
                    if (!activity.settings.useDeviceLocation) {
                        processLocation();
                    }else{
                        processLocationBatch();
                    }
                } else {
                    synchronized (results) {
                        results.location = null;
                        results.bitmap = null;
                        results.address = null;
                        results.weather = null;
                    }
                }
                // This check runs before the UI update is posted, so a stopped worker neither
                // posts to the UI thread nor sleeps again.
                if (!running || isInterrupted()){
                    return;
                }
                // Posted after every pass, even when nothing changed, so the capture icon follows
                // the latest results and settings.
                ButtonUpdater buttonUpdater = new ButtonUpdater();
                hostActivity.runOnUiThread(buttonUpdater);
                // Back to sleep
                boolean interrupted = false;
                // Ten 100 ms ticks put about one second between passes. Because the running flags
                // are checked on each tick, a stop takes effect within about 100 ms. Because the
                // pause check sits inside the tick, a pause holds the worker only here.
                for (int n=0; n< 10; n++) {
                    try {
                        Thread.sleep(100);
                        if (!running || !LocationProcessor.this.running || isInterrupted()){
                            break;
                        }
                        // Block while paused
                        synchronized (pauseLock) {
                            while (paused) {
                                try {
                                    // An interrupt here only leaves the wait loop. Later ticks
                                    // still run unless the running checks end them, and the
                                    // recorded flag then ends run after the for loop.
                                    pauseLock.wait();
                                } catch (InterruptedException e) {
                                    interrupted = true;
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        interrupted = true;
                        e.printStackTrace();
                        break;
                    }
                }
                // The thread ends on interrupt instead of carrying on. This is how stop()'s
                // interrupt() stops it.
                if (interrupted) {
                    // Only an InterruptedException sets this flag. A stop with no interrupt ends
                    // run through the while condition instead.
                    break;
                }
            }
        }

        /**
         * Draws into the given map bitmap in place. The pin's offset from the map centre comes
         * from mapTileCache.offsetOf for the request the map was built from. The pin is scaled to
         * a quarter of the map's width and height and drawn at alpha 100 of 255, centred and then
         * shifted by the offset. For example, on a 640×640 map the pin is 160×160 and lands at
         * (240+shiftX, 240+shiftY). Nothing is drawn when bitmap is null.
         */
        void drawPin(Bitmap bitmap, double latitude, double longitude,
                     int mapResolution, ImageRequest cacheItem){
            if (bitmap != null) {
                MercatorProjection.PixelPoint offset =
                        activity.mapTileCache.offsetOf(latitude, longitude, cacheItem.latitude,
                                cacheItem.longitude, cacheItem.zoomScale);
                int shiftX = 0;
                int shiftY = 0;
                Bitmap pin = null;
                if (mapResolution == 0){
                    // The int cast drops the fraction toward zero, so an offset of 3.7 pixels
                    // moves the pin by 3.
                    shiftX = (int)offset.x;
                    shiftY = (int)offset.y;
                }else if (mapResolution == 1){
                    // With mapResolution 1 the offset is doubled, which matches a map fetched with
                    // scale=2 and therefore twice the pixels per degree. Any other value leaves
                    // the pin centred with no offset.
                    shiftX = (int)offset.x << 1;
                    shiftY = (int)offset.y << 1;
                }
                if (!activity.settings.useDeviceLocation) {
                    // The cross pin marks a manually set place, and the POI pin marks a tracker
                    // location.
                    pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.middle_pin_cross);
                }else{
                    pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.middle_pin_poi);
                }
                Bitmap scaled = Bitmap.createScaledBitmap(pin, bitmap.getWidth()/4,
                        bitmap.getHeight()/4, true);
                Paint paint = new Paint();
                paint.setAlpha(100);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(scaled, shiftX + (bitmap.getWidth() - scaled.getWidth())/2,
                        shiftY + (bitmap.getHeight() - scaled.getHeight())/2, paint);
                // If the pin already has the target size, createScaledBitmap can return the same
                // object, so scaled may already be recycled by the time it is checked. The checks
                // keep both recycles from running on one bitmap.
                if (!pin.isRecycled()){
                    pin.recycle();
                }
                if (!scaled.isRecycled()){
                    scaled.recycle();
                }
            }
        }

        // Process the manually set location
        void processLocation(){
            // Builds one location from the manual coordinates on every pass. It then gets a map
            // (results, then tile cache, then download), an address built from the manual fields,
            // and weather (saved cache, then online lookup). It publishes only the pieces it
            // obtained, and any early return after a stop publishes nothing.
            Location location = null;
            Bitmap bitmap = null;
            Address address = null;
            WeatherCondition weather = null;
            Boolean newLocation = false;
            // Build the location from the manual coordinates
            synchronized (activity.interactionTracker.pendingLocations) {
                // The provider name is only a label; only the latitude and longitude set next are
                // read later.
                location = new Location("dummyprovider");
                location.setLatitude(activity.settings.manualLatitude);
                location.setLongitude(activity.settings.manualLongitude);
                newLocation = true;
                processedCount++;
                fetchCount++;
            }
            boolean fetchMap = false;
            // With the map layer off, the stored map is dropped so no disabled layer stays on
            // display. With it on, a map is wanted for the new location.
            synchronized (results) {
                if (isMapLayerEnabled()) {
                    if (newLocation && location != null) {
                        fetchMap = true;
                    } else if (results.location != null && results.bitmap == null) {
                        fetchMap = true;
                        location = results.location;
                    }
                } else {
                    results.bitmap = null;
                }
            }
            // GPS picture save 2 skips map, address and weather
            if (fetchMap && gpsPictureSave != 2) {
                mapCount++;
                // A map already in results is reused as-is, with no pin drawn again. It stays in
                // use until refreshMap, a disabled map layer or GPS use 0 sets results.bitmap to
                // null.
                synchronized (results) {
                    if (results.bitmap != null) {
                        bitmap = results.bitmap;
                        mapSuccessCount++;
                    }
                }
                if (bitmap == null) {
                    // The request has no bitmap and carries the user's settings. prepareTile
                    // returning true is taken to mean a usable stored tile exists, and only then
                    // are loadTile and selectMap called for the exact centre. getMapRequest
                    // supplies the centre and zoom that drawPin measures the offset from.
                    TileRequest rawTile = new TileRequest();
                    rawTile.settings = new ImageRequest();
                    rawTile.bitmap = null;
                    rawTile.settings.mapType = mapType;
                    rawTile.settings.resolution = mapResolution;
                    rawTile.settings.zoomScale = mapZoomScale;
                    rawTile.settings.size = mapSize;
                    rawTile.settings.language = language;
                    rawTile.settings.latitude = location.getLatitude();
                    rawTile.settings.longitude = location.getLongitude();
                    if (activity.mapTileCache.prepareTile(rawTile)) {
                        // Stop checks sit between each cache and network step, so a stop is
                        // noticed between slow calls and nothing is published afterwards.
                        if (!running || isInterrupted()) {
                            return;
                        }
                        activity.mapTileCache.loadTile(rawTile);
                        if (activity.mapTileCache.selectMap(location.getLatitude(),
                                location.getLongitude(), mapType, mapResolution, mapZoomScale,
                                mapSize, language)) {
                            bitmap = activity.mapTileCache.getMapBitmap();
                            ImageRequest pinSettings = activity.mapTileCache.getMapRequest();
                            drawPin(bitmap, location.getLatitude(), location.getLongitude(),
                                    mapResolution, pinSettings);
                            pinCount++;
                            lastMapId = rawTile.cacheIndex;
                        }
                    }
                    if (!running || isInterrupted()) {
                        return;
                    }
                }
                // A download is tried only when no map came from results or the cache and the
                // device reports a connection.
                if (bitmap == null && NetworkUtils.isConnected(context)) {
                    boolean fineMap = true;
                    if (fineMap) {
                        if (!isMapBlocked()) {
                            Bitmap gmapsBitmap = null;
                            // Maps are downloaded only when the default style index equals
                            // Constants.mode. Otherwise gmapsBitmap stays null, yet
                            // mapDownloadCount still goes up below.
                            if (AppPaths.defaultStyleIndex == Constants.mode) {
                                gmapsBitmap = fetchMap(location.getLatitude(), location.getLongitude(), mapType,
                                        mapResolution, mapZoomScale);
                            }
                            if (!running || isInterrupted()) {
                                return;
                            }
                            if (gmapsBitmap != null) {
                                // The download is stored as a cache tile and then recycled. The
                                // displayed map is then loaded back from the cache and pinned, so
                                // whatever storeTile keeps must not be this bitmap object.
                                TileRequest rawTileGm = new TileRequest();
                                rawTileGm.settings = new ImageRequest();
                                rawTileGm.bitmap = gmapsBitmap;
                                rawTileGm.settings.mapType = mapType;
                                rawTileGm.settings.resolution = mapResolution;
                                rawTileGm.settings.zoomScale = mapZoomScale;
                                // The downloaded tile is stored under size 2. size is then set
                                // back to the user's value before the tile is prepared for
                                // display, so the stored record and the display request differ in
                                // size.
                                rawTileGm.settings.size = 2;
                                rawTileGm.settings.language = language;
                                rawTileGm.settings.latitude = location.getLatitude();
                                rawTileGm.settings.longitude = location.getLongitude();
                                activity.mapTileCache.storeTile(rawTileGm);
                                if (!gmapsBitmap.isRecycled()) {
                                    gmapsBitmap.recycle();
                                    rawTileGm.bitmap = null;
                                }
                                if (!running || isInterrupted()) {
                                    return;
                                }
                                rawTileGm.settings.size = mapSize;
                                if (activity.mapTileCache.prepareTile(rawTileGm)) {
                                    if (!running || isInterrupted()) {
                                        return;
                                    }
                                    activity.mapTileCache.loadTile(rawTileGm);
                                    if (activity.mapTileCache.selectMap(location.getLatitude(),
                                            location.getLongitude(), mapType, mapResolution, mapZoomScale,
                                            mapSize, language)) {
                                        bitmap = activity.mapTileCache.getMapBitmap();
                                        ImageRequest pinSettings = activity.mapTileCache.getMapRequest();
                                        drawPin(bitmap, location.getLatitude(), location.getLongitude(),
                                                mapResolution, pinSettings);
                                    }
                                }
                                if (!running || isInterrupted()) {
                                    return;
                                }
                                // These are recorded for every successful download, even when the
                                // reload from the cache gave no map.
                                altMapCount++;
                                lastAltMapId = rawTileGm.cacheIndex;
                                // One static-map load is counted against the remaining allowance,
                                // which stops at zero, while the total keeps rising, and both are
                                // saved. For example, remaining 0 becomes -1 and is clamped back
                                // to 0, and the total goes from 7 to 8.
                                synchronized (countLock) {
                                    activity.settings.smapRemainingTimes--;
                                    if (activity.settings.smapRemainingTimes < 0) {
                                        activity.settings.smapRemainingTimes = 0;
                                    }
                                    activity.settings.smapTotLoadedTimes++;
                                    activity.settings.saveStaticMapPrefs();
                                }
                            }
                            mapDownloadCount++;
                            // Records the centre and language of the map that was just obtained
                            // and saves them. This happens only in manual mode and only after a
                            // download attempt.
                            if (bitmap != null) {
                                activity.settings.crossSavedMapSaved = true;
                                activity.settings.crossSavedMapLatitude = location.getLatitude();
                                activity.settings.crossSavedMapLongitude = location.getLongitude();
                                activity.settings.crossSavedLanguage = Locale.getDefault().getLanguage();
                                activity.settings.saveCrossMapPrefs();
                            }
                        }
                    }
                }
                if (!running || isInterrupted()) {
                    return;
                }
            }
            // Address
            boolean lookupAddress = false;
            // Same decision pattern as the map step. With the POI layer off the stored address is
            // cleared, otherwise the new location needs an address.
            synchronized (results) {
                if (isPoiLayerEnabled()) {
                    if (newLocation && location != null) {
                        lookupAddress = true;
                    } else if (results.location != null && results.address == null) {
                        lookupAddress = true;
                        location = results.location;
                    }
                } else {
                    results.address = null;
                }
            }
            if (lookupAddress) {
                if (gpsPictureSave == 2) {
                    // Skip address
                } else {
                    synchronized (results) {
                        if (results.address != null) {
                            address = results.address;
                        }
                    }
                    if (address == null) {
                        address = new Address(Locale.getDefault());
                        address.setCountryName(activity.settings.manualCountry);
                        address.setAdminArea(activity.settings.manualAdminArea);
                        address.setLocality(activity.settings.manualLocality);
                        address.setThoroughfare(activity.settings.manualStreet);
                        address.setAddressLine(0, activity.settings.manualStreet);
                    }
                    if (!running || isInterrupted()) {
                        return;
                    }
                }
            }
            // Weather
            if (gpsPictureSave != 2) {
                if (isWeatherLayerEnabled()) {
                    lastFetchTime = System.currentTimeMillis();
                    // Get difference in minutes
                    long difference = Math.abs(lastFetchTime - lastLocationTime) / (1000 * 60);
                    // The gap is in whole minutes by integer division, so weather that is present
                    // is refetched only after more than 3. For example, 3 min 59 s gives 3 and no
                    // refresh, while 4 min 0 s gives 4. lastLocationTime moves only on success, so
                    // after a failure the next pass tries again, subject to the block.
                    boolean performWeather = false;
                    if (results.weather == null) {
                        performWeather = true;
                    } else if (difference > 3) {
                        performWeather = true;
                    }
                    if (performWeather) {
                        // The saved weather is tried first and needs no network. A hit counts as a
                        // success and resets the refresh clock.
                        weather = loadCachedWeather(location);
                        if (weather != null) {
                            lastLocationTime = lastFetchTime;
                            weatherCount++;
                        } else if (NetworkUtils.isConnected(
                                context)) {
                            if (!isWeatherBlocked()){
                                // Even in manual mode the weather lookup needs a geocoded address,
                                // so this call adds to the address failure counters. weatherCount
                                // goes up only when an address was found.
                                Address weatherAddress = lookupAddress(location.getLatitude(),
                                        location.getLongitude());
                                if (weatherAddress != null) {
                                    weather = fetchWeatherForAddress(location, weatherAddress);
                                    if (weather != null) {
                                        lastLocationTime = lastFetchTime;
                                    }
                                    weatherCount++;
                                }
                            }
                        }
                    }
                    if (!running || isInterrupted()) {
                        return;
                    }
                }
            }
            // Update results
            synchronized (results) {
                // Only pieces obtained on this pass overwrite results, so a failed step leaves the
                // earlier map, address or weather in place.
                if (location != null) {
                    results.location = location;
                }
                if (bitmap != null) {
                    results.bitmap = bitmap;
                }
                if (address != null) {
                    results.address = address;
                }
                if (weather != null) {
                    results.weather = weather;
                }
            }
        }

        // Process the locations queued by the tracker
        void processLocationBatch(){
            // Takes the newest queued location, gets a map (tile cache, then download), geocodes
            // an address, and chooses a location and address for weather, falling back to earlier
            // results. It publishes whatever it obtained, and a stop returns early without
            // publishing.
            Location location = null;
            Bitmap bitmap = null;
            Address address = null;
            WeatherCondition weather = null;
            Boolean newLocation = false;
            // Take queued locations
            synchronized (activity.interactionTracker.pendingLocations) {
                // The whole queue is drained and only the last location is kept; earlier ones only
                // raise the counters. For example, three queued locations leave location as the
                // third and add 3 to processedCount. An empty queue leaves location null and
                // newLocation false.
                while (!activity.interactionTracker.pendingLocations.isEmpty()) {
                    location = activity.interactionTracker.pendingLocations.remove(0);
                    newLocation = true;
                    processedCount++;
                    fetchCount++;
                }
            }
            if (activity.simulationMode){
                // In simulation mode the taken Location object has its coordinates overwritten
                // with one of two fixed points, chosen by the parity of fetchCount. This happens
                // only when the style index matches the mode.
                int rem = fetchCount % 2;
                if (AppPaths.defaultStyleIndex == Constants.mode) {
                    // Alternate between two fixed test locations
                    if (rem == 0) {
                        if (location != null) {
                            location.setLatitude(40.726767);
                            location.setLongitude(-74.077549);
                        }
                    } else {
                        if (location != null) {
                            location.setLatitude(51.512211);
                            location.setLongitude(0.000000);
                        }
                    }
                }
            }
            boolean fetchMap = false;
            // With no new location but a stored one that still lacks a map, the stored location is
            // used again. A failed map is therefore retried every pass, and that location is
            // republished at the end.
            synchronized (results) {
                if (isMapLayerEnabled()) {
                    if (newLocation && location != null) {
                        fetchMap = true;
                    }else if (results.location != null && results.bitmap == null) {
                        fetchMap = true;
                        location = results.location;
                    }
                }else {
                    results.bitmap = null;
                }
            }
            // GPS picture save 2 skips map, address and weather
            if (fetchMap && gpsPictureSave != 2) {
                mapCount++;
                // Check for a cached map first
                if (activity.mapTileCache.selectMap(location.getLatitude(),
                        location.getLongitude(), mapType,
                        mapResolution, mapZoomScale, mapSize, language)) {
                    bitmap = activity.mapTileCache.getMapBitmap();
                    ImageRequest pinSettings = activity.mapTileCache.getMapRequest();
                    drawPin(bitmap, location.getLatitude(), location.getLongitude(), mapResolution, pinSettings);
                    mapSuccessCount++;
                }
                if (!running || isInterrupted()) {
                    return;
                }
                if (bitmap == null) {
                    // Not found in cache
                    TileRequest rawTile = new TileRequest();
                    rawTile.settings = new ImageRequest();
                    rawTile.bitmap = null;
                    rawTile.settings.mapType = mapType;
                    rawTile.settings.resolution = mapResolution;
                    rawTile.settings.zoomScale = mapZoomScale;
                    rawTile.settings.size = mapSize;
                    rawTile.settings.language = language;
                    rawTile.settings.latitude = location.getLatitude();
                    rawTile.settings.longitude = location.getLongitude();
                    // Same prepare, load and select sequence as the manual path, run only when
                    // selectMap found nothing ready.
                    if (activity.mapTileCache.prepareTile(rawTile)) {
                        if (!running || isInterrupted()) {
                            return;
                        }
                        activity.mapTileCache.loadTile(rawTile);
                        if (activity.mapTileCache.selectMap(location.getLatitude(),
                                location.getLongitude(), mapType, mapResolution, mapZoomScale, mapSize, language)) {
                            bitmap = activity.mapTileCache.getMapBitmap();
                            ImageRequest pinSettings = activity.mapTileCache.getMapRequest();
                            drawPin(bitmap, location.getLatitude(), location.getLongitude(), mapResolution, pinSettings);
                            pinCount++;
                            lastMapId = rawTile.cacheIndex;
                        }
                    }
                    if (!running || isInterrupted()) {
                        return;
                    }
                }
                if (bitmap == null && NetworkUtils.isConnected(context)) {
                    // No map yet, download one
                    boolean fineMap = true;
                    if (fineMap){
                        if (!isMapBlocked()){
                            Bitmap gmapsBitmap = null;
                            if (AppPaths.defaultStyleIndex == Constants.mode) {
                                gmapsBitmap = fetchMap(location.getLatitude(), location.getLongitude(),
                                        mapType, mapResolution, mapZoomScale);
                            }
                            if (!running || isInterrupted()) {
                                return;
                            }
                            // Same store, recycle and reload sequence as the manual path. The tile
                            // is stored under size 2, and the user's size is set back before the
                            // display request.
                            if (gmapsBitmap != null) {
                                // Store this in cache
                                TileRequest rawTileGm = new TileRequest();
                                rawTileGm.settings = new ImageRequest();
                                rawTileGm.bitmap = gmapsBitmap;
                                rawTileGm.settings.mapType = mapType;
                                rawTileGm.settings.resolution = mapResolution;
                                rawTileGm.settings.zoomScale = mapZoomScale;
                                rawTileGm.settings.size = 2;
                                rawTileGm.settings.language = language;
                                rawTileGm.settings.latitude = location.getLatitude();
                                rawTileGm.settings.longitude = location.getLongitude();
                                activity.mapTileCache.storeTile(rawTileGm);
                                if (!gmapsBitmap.isRecycled()) {
                                    gmapsBitmap.recycle();
                                    rawTileGm.bitmap = null;
                                }
                                if (!running || isInterrupted()) {
                                    return;
                                }
                                rawTileGm.settings.size = mapSize;
                                if (activity.mapTileCache.prepareTile(rawTileGm)) {
                                    if (!running || isInterrupted()) {
                                        return;
                                    }
                                    activity.mapTileCache.loadTile(rawTileGm);
                                    if (activity.mapTileCache.selectMap(location.getLatitude(),
                                            location.getLongitude(), mapType, mapResolution, mapZoomScale, mapSize, language)) {
                                        bitmap = activity.mapTileCache.getMapBitmap();
                                        ImageRequest pinSettings = activity.mapTileCache.getMapRequest();
                                        drawPin(bitmap, location.getLatitude(), location.getLongitude(),
                                                mapResolution, pinSettings);
                                    }
                                }
                                if (!running || isInterrupted()) {
                                    return;
                                }
                                altMapCount++;
                                lastAltMapId = rawTileGm.cacheIndex;
                                synchronized (countLock) {
                                    activity.settings.smapRemainingTimes--;
                                    if (activity.settings.smapRemainingTimes < 0) {
                                        activity.settings.smapRemainingTimes = 0;
                                    }
                                    activity.settings.smapTotLoadedTimes++;
                                    activity.settings.saveStaticMapPrefs();
                                }
                            }
                            // mapDownloadCount goes up on every download attempt that was not
                            // blocked, whether or not the map arrived.
                            mapDownloadCount++;
                        }
                    }
                }
                if (!running || isInterrupted()) {
                    return;
                }
            }
            // Address
            boolean lookupAddress = false;
            synchronized (results) {
                // Same pattern as the map decision: an address is wanted for a new location, or
                // for a stored location that still has none.
                if (isPoiLayerEnabled()){
                    if ((newLocation && location != null)) {
                        lookupAddress = true;
                    } else if (results.location != null && results.address == null) {
                        lookupAddress = true;
                        location = results.location;
                    }
                }else {
                    results.address = null;
                }
            }
            if (lookupAddress) {
                if (gpsPictureSave == 2) {
                    // Skip address
                }else {
                    // The geocoder runs only when connected and not blocked, and only when the
                    // style index matches. addressCount goes up whenever the first two hold, even
                    // if no lookup ran.
                    if (NetworkUtils.isConnected(context) && !isAddressBlocked()) {
                        if (AppPaths.defaultStyleIndex == Constants.mode) {
                            address = lookupAddress(location.getLatitude(), location.getLongitude());
                        }
                        addressCount++;
                    }
                    if (!running || isInterrupted()) {
                        return;
                    }
                }
            }
            // Weather
            if (gpsPictureSave != 2) {
                if (isWeatherLayerEnabled()) {
                    // Picks what the weather is for. A fresh address uses this pass's location.
                    // Otherwise an earlier address uses the stored location and address. With no
                    // address ever, the geocoder is tried again for the new or stored location. In
                    // every case, fetching happens only when weather is missing or more than 3
                    // minutes old.
                    lastFetchTime = System.currentTimeMillis();
                    // Get difference in minutes
                    long difference = Math.abs(lastFetchTime - lastLocationTime) / (1000 * 60);
                    boolean performWeather = false;
                    Location weatherLocation = null;
                    Address weatherAddress = null;
                    if (address != null) {
                        if (results.weather == null) {
                            performWeather = true;
                            weatherLocation = location;
                            weatherAddress = address;
                        } else if (difference > 3) {
                            performWeather = true;
                            weatherLocation = location;
                            weatherAddress = address;
                        }
                    }else if (results.address != null) {
                        if (results.weather == null) {
                            // Case where we couldn't find an address this time but found one before
                            performWeather = true;
                            weatherLocation = results.location;
                            weatherAddress = results.address;
                        } else if (difference > 3) {
                            performWeather = true;
                            weatherLocation = results.location;
                            weatherAddress = results.address;
                        }
                    }else if (address == null && results.address == null){
                        if (results.weather == null) {
                            // Case where there is currently no address and ever no address
                            if (location == null){
                                // in this case, lookup address so we can try to get weather
                                if (results.location != null){
                                    weatherLocation = results.location;
                                    weatherAddress = lookupAddress(weatherLocation.getLatitude(),
                                            weatherLocation.getLongitude());
                                    if (weatherAddress != null) {
                                        performWeather = true;
                                    }
                                }
                            }else {
                                // lookup address for the location we just got
                                weatherAddress = lookupAddress(location.getLatitude(),
                                        location.getLongitude());
                                if (weatherAddress != null) {
                                    performWeather = true;
                                    weatherLocation = location;
                                }else {
                                    // use provided location
                                    weatherLocation = location;
                                }
                            }
                        } else if (difference > 3) {
                            // Case where we have no address now and never had an address before, but
                            // it's been a while since the last weather fetch so lets try to get it
                            if (location == null){
                                if (results.location != null){
                                    weatherLocation = results.location;
                                    weatherAddress = lookupAddress(weatherLocation.getLatitude(),
                                            weatherLocation.getLongitude());
                                    if (weatherAddress != null) {
                                        performWeather = true;
                                    }
                                }
                            }else {
                                weatherAddress = lookupAddress(location.getLatitude(),
                                        location.getLongitude());
                                if (weatherAddress != null) {
                                    performWeather = true;
                                    weatherLocation = location;
                                }else {
                                    weatherLocation = location;
                                }
                            }
                        }
                    }
                    if (performWeather) {
                        // Try the cached weather first
                        weather = loadCachedWeather(weatherLocation);
                        if (weather != null) {
                            lastLocationTime = lastFetchTime;
                            weatherCount++;
                        }else if (NetworkUtils.isConnected(context)) {
                            if (!isWeatherBlocked()) {
                                weather = fetchWeatherForAddress(weatherLocation, weatherAddress);
                                if (weather != null) {
                                    lastLocationTime = lastFetchTime;
                                }
                                weatherCount++;
                            }
                        }
                    }
                    if (!running || isInterrupted()) {
                        return;
                    }
                }
            }
            // Update results
            synchronized (results) {
                // As in the manual path, null pieces leave the earlier results in place.
                if (location != null){
                    results.location = location;
                }
                if (bitmap != null){
                    results.bitmap = bitmap;
                }
                if (address != null){
                    results.address = address;
                }
                if (weather != null){
                    results.weather = weather;
                }
            }
        }

    }

    /**
     * Requests a 640×640 static map image centred on the given point. maptype 1, 2 and 3 choose
     * satellite, terrain and hybrid, and any other value leaves the service default. scale 1 asks
     * for scale=2, which doubles the pixels. addKey adds the key, and signKey adds the key plus an
     * HMAC-SHA1 signature. It returns a decoded bitmap only for HTTP 200 with reason OK, and null
     * otherwise.
     */
    public Bitmap fetchStaticMap(double latitude, double longitude, int maptype, int scale,
                                 int zoom, boolean addKey, boolean signKey) {
        String maptypeStr = "";
        if (maptype == 0) {
        }else if (maptype == 1) {
            maptypeStr = "&maptype=satellite";
        } else if (maptype == 2) {
            maptypeStr = "&maptype=terrain";
        }else if (maptype == 3) {
            maptypeStr = "&maptype=hybrid";
        }
        String sizeStr = "";
        if (scale == 0) {
        } else if (scale == 1) {
            sizeStr = "&scale=2";
        }
        String language = Locale.getDefault().getLanguage();
        String urlString = mapBaseUrl + "?center=" + latitude + "," + longitude +
                "&zoom=" + zoom + "&size=640x640&language=" +
                language + "&sensor=false" + maptypeStr + sizeStr;
        String gmapsKey = "YOUR_MAPS_API_KEY";
        if (signKey){
            String secretID = "YOUR_SIGNING_SECRET" + keyFragment;
            urlString += "&key=" + gmapsKey;
            // Sign
            try {
                URL url = new URL(urlString);
                // The secret is kept in URL-safe Base64, so '-' and '_' are mapped back to '+' and
                // '/' before decoding.
                String secret = secretID.replace('-', '+').replace('_', '/');
                byte[] binaryKey = null;
                try {
                    binaryKey = Base64.decode(secret);
                } catch (SimpleCameraException e) {
                    e.printStackTrace();
                }
                // The signature covers exactly the path and query, so any parameter added to the
                // URL after this point would not match it.
                String resource = url.getPath()+"?" + url.getQuery();
                SecretKeySpec sha1Key = new SecretKeySpec(binaryKey, "HmacSHA1");
                Mac mac = null;
                try {
                    mac = Mac.getInstance("HmacSHA1");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                try {
                    mac.init(sha1Key);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
                // generate the hmac signature and make it URL-safe
                byte[] sigBytes = mac.doFinal(resource.getBytes());
                String signature = Base64.encode(sigBytes);
                signature = signature.replace('+', '-');
                signature = signature.replace('/', '_');
                // construct the URL for submission
                String newURL = url.getProtocol() + "://" + url.getHost();
                newURL = newURL + resource + "&signature=" + signature;
                urlString = newURL;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }else if (addKey) {
            urlString += "&key="+gmapsKey;
        }
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the socket timeout in milliseconds for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // A new client is created per call and shut down in finally, so no connection outlives the
        // request. The worst case is about 3 s to connect plus 5 s per read wait.
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet mapGet = new HttpGet(urlString);
        HttpResponse tileResponse;
        String reason;
        int code;
        Bitmap tileBitmap = null;
        try {
            tileResponse = httpclient.execute(mapGet);
            StatusLine statusLine = tileResponse.getStatusLine();
            reason = statusLine.getReasonPhrase();
            code = statusLine.getStatusCode();
            // In unkeyed mode, a reason of OVER_QUERY_LIMIT, or a 4xx or 5xx status when the
            // matching failOn setting is non-zero, sets mapQuotaHit. fetchMapWithFallback then
            // starts from the keyed mode. Returning here still runs the finally shutdown.
            if (!addKey && !signKey){
                if (reason.equals("OVER_QUERY_LIMIT")){
                    mapQuotaHit = true;
                    return null;
                }
                if (activity.settingsA.failOnClientError != 0) {
                    if (code >= 400 && code <= 499) {
                        // Return immediately for quota failure
                        mapQuotaHit = true;
                        return null;
                    }
                }
                if (activity.settingsA.failOnServerError != 0) {
                    if (code >= 500 && code <= 599) {
                        // Return immediately for quota failure
                        mapQuotaHit = true;
                        return null;
                    }
                }
            }
            // The same rules in keyed, unsigned mode set mapQuotaHitAlt, after which only signed
            // requests are made. Signed mode sets neither flag and simply gets null for a non-200
            // response.
            if (addKey && !signKey) {
                if (reason.equals("OVER_QUERY_LIMIT")){
                    mapQuotaHitAlt = true;
                    return null;
                }
                if (activity.settingsA.failOnClientError != 0) {
                    if (code >= 400 && code <= 499) {
                        // Return immediately for quota failure
                        mapQuotaHitAlt = true;
                        return null;
                    }
                }
                if (activity.settingsA.failOnServerError != 0) {
                    if (code >= 500 && code <= 599) {
                        // Return immediately for quota failure
                        mapQuotaHitAlt = true;
                        return null;
                    }
                }
            }
            if (code == 200) {
                if (reason.equalsIgnoreCase("OK")) {
                    InputStream tileStream = tileResponse.getEntity().getContent();
                    // Convert Stream to Bitmap
                    if (tileStream != null) {
                        // From Honeycomb on, the image is decoded as a mutable bitmap. Older
                        // versions decode it normally and then pass it through
                        // copyBitmapThroughFile.
                        if (activity.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;
                            tileBitmap = BitmapFactory.decodeStream(tileStream, null, options);
                        }else{
                            tileBitmap = BitmapFactory.decodeStream(tileStream);
                            tileBitmap = activity.copyBitmapThroughFile(tileBitmap);
                        }
                        // The stream is closed here; on any other path the client's shutdown below
                        // releases the connection.
                        tileStream.close();
                    }
                }
            }
        } catch (IllegalStateException e) {
            // Network, protocol or read failures are only logged, and tileBitmap is returned as it
            // stands, which is null unless decoding had already finished.
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return tileBitmap;
    }

    /**
     * Once set, these flags make fetchMapWithFallback skip the earlier request modes.
     * mapQuotaHitAlt takes precedence over mapQuotaHit.
     */
    boolean mapQuotaHit = false;
    boolean mapQuotaHitAlt = false;
    String keyFragment = "YOUR_SIGNING_SECRET_SUFFIX";
    int requestCount = 0;

    /**
     * maptype, scale and zoom are the map-type, resolution and zoom-scale settings, passed on to
     * fetchStaticMap in that order.
     */
    public Bitmap fetchMap(double latitude, double longitude, int maptype, int scale, int zoom) {
        // A call counts as one failure however many request modes fetchMapWithFallback tried. For
        // example, three calls in which the unkeyed, keyed and signed requests all fail block
        // further map downloads for about a second from the first of them.
        Bitmap bitmap = null;
        if (isMapBlocked()){
            // Blocked after repeated failures
        }else{
            bitmap = fetchMapWithFallback(latitude, longitude, maptype, scale, zoom);
            if (bitmap == null){
                mapFailCount++;
                mapFailTotal++;
                if (mapFailCount == 1){
                    mapFailTime = System.currentTimeMillis();
                }
            }
        }
        return bitmap;
    }

    /**
     * Tries request modes in order until one gives a bitmap. Normally the order is unkeyed, keyed,
     * then signed. After an unkeyed quota hit it is keyed then signed, and after a keyed quota hit
     * only signed is tried. A timeout sets no flag but still falls through to the next mode, so
     * one call can make up to three requests.
     */
    @SuppressLint("NewApi")
    public Bitmap fetchMapWithFallback(double latitude, double longitude, int maptype, int scale, int zoom) {
        Bitmap bitmap = null;
        // Counts calls, not individual HTTP requests.
        requestCount++;
        if (mapQuotaHitAlt == true){
            bitmap = fetchStaticMap(latitude, longitude, maptype, scale, zoom, true, true);
        }else {
            if (mapQuotaHit == true) {
                bitmap = fetchStaticMap(latitude, longitude, maptype, scale, zoom, true, false);
                if (bitmap != null) {
                }else{
                    bitmap = fetchStaticMap(latitude, longitude, maptype, scale, zoom, true, true);
                }
            }else {
                bitmap = fetchStaticMap(latitude, longitude, maptype, scale, zoom, false, false);
                if (bitmap != null) {
                } else {
                    bitmap = fetchStaticMap(latitude, longitude, maptype, scale, zoom, true, false);
                    if (bitmap != null) {
                    } else {
                        bitmap = fetchStaticMap(latitude, longitude, maptype, scale, zoom, true, true);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Wraps geocodeAddress with the three-failure, one-second block. A null result, from either
     * geocoder, counts as one failure.
     */
    Address lookupAddress(double latitude, double longitude){
        Address address = null;
        if (isAddressBlocked()){
            // Blocked after repeated failures
        }else {
            address = geocodeAddress(latitude, longitude);
            if (address == null){
                addressFailCount++;
                addressFailTotal++;
                if (addressFailCount == 1){
                    addressFailTime = System.currentTimeMillis();
                }
            }
        }
        return address;
    }

    /**
     * The platform Geocoder is created on first use with the application context and the locale of
     * that moment, and later calls reuse it. Only the first of at most one result is taken. An
     * IOException or an empty result passes the request on to GeocoderFallback.
     */
    Address geocodeAddress(double latitude, double longitude){
        Address address = null;
        if (this.geocoder == null){
            this.geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
        }
        List<Address> addressList;
        try {
            addressList = geocoder.getFromLocation(latitude, longitude,1);
            if (addressList != null){
                if (addressList.size() > 0) {
                    address = addressList.get(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (address == null) {
            // Fallback to other method
            addressList = GeocoderFallback.getFromLocation(latitude, longitude, 1);
            if (addressList != null){
                if (addressList.size() > 0) {
                    address = addressList.get(0);
                }
            }
        }
        return address;
    }

    // Weather from the saved cache, if recent and near enough
    WeatherCondition loadCachedWeather(Location location){
        // Settings are reloaded from preferences on each call. The saved weather is accepted when
        // its age in whole minutes lies within plus or minus weatherCacheMinutes and its position
        // is under 3000 m away. For example, with 30 minutes, weather saved 29 min 59 s ago counts
        // as 29 and is used, while 31 minutes is rejected.
        WeatherCondition weather = null;
        activity.settings.loadWeatherInfoPrefs();
        if (activity.settings.wiIsCached){
            long millis = System.currentTimeMillis();
            long diff = millis - activity.settings.wiLastTimeMilli;
            long mins = diff / 60000;
            // Accepting negative ages as well means a saved time ahead of the current clock is
            // still accepted within the same window.
            if (mins >= -activity.settingsA.weatherCacheMinutes &&
                    mins <= activity.settingsA.weatherCacheMinutes){
                double dist = GeoUtil.distanceMeters(location.getLatitude(),
                        location.getLongitude(), activity.settings.wiLatitude,
                        activity.settings.wiLongitude);
                if (dist >= 0 && dist < 3000){
                    weather = new WeatherCondition();
                    weather.code = String.valueOf(activity.settings.wiConditionCode);
                    weather.temperature = String.valueOf(activity.settings.wiConditionTemp);
                    if (weather != null){
                        if (weather.code != null){
                            // Icons exist only for codes 1 to 47 and are loaded by name, for
                            // example code 32 loads 32.png; other codes give weather with no icon.
                            int value = Integer.valueOf(weather.code);
                            if (value >= 1 && value <= 47) {
                                String name = Integer.valueOf(weather.code)+".png";
                                weather.icon = activity.loadAssetBitmap(name);
                            }
                        }
                    }
                }
            }
        }
        return weather;
    }

    /**
     * Wraps resolveWeather with the three-failure, one-second block. Any null result, including
     * one cut short by a stop, counts as a failure.
     */
    WeatherCondition fetchWeatherForAddress(Location location, Address address){
        WeatherCondition weather = null;
        if (isWeatherBlocked()){
            // Blocked after repeated failures
        }else{
            weather = resolveWeather(location, address);
            if (weather == null){
                weatherFailCount++;
                weatherFailTotal++;
                if (weatherFailCount == 1){
                    weatherFailTime = System.currentTimeMillis();
                }
            }
        }
        return weather;
    }

    /**
     * Each URL is kept in a field so the runnable posted to the UI thread can read it when it
     * runs.
     */
    String pendingWoeidUrl = null;
    String pendingWeatherUrl = null;

    /**
     * Two-step lookup: first an identifier for the address, then the current condition for it. The
     * identifier is fetched directly, and if that fails it is requested through prefsHelper on the
     * UI thread while this worker polls. The condition itself is obtained only through the
     * prefsHelper route, so with prefsHelper disabled the result is null. A success with code,
     * temperature and location is saved as the weather cache that loadCachedWeather reads.
     */
    WeatherCondition resolveWeather(Location location, Address address){
        WeatherCondition weather = null;
        boolean locationLookupSuccess = false;
        // Check network connectivity
        if (NetworkUtils.isConnected(context)) {
            // First lookup location id
            String address_data = YahooWeatherClient.fetchText(YahooWeatherClient.buildWoeidUrl(address));
            boolean yahooDeprecated = false;
            if (address_data != null) {
                // Get first match
                Document address_doc = YahooWeatherClient.parseDocument(address_data);
                if (address_doc != null) {
                    String woeid = YahooWeatherClient.getWoeid(address_doc);
                    if (woeid != null) {
                        locationLookupSuccess = true;
                    }
                }
            }
            if (locationLookupSuccess == false) {
                // Check for secure request
                if (activity.prefsHelper.enabled){
                    if (activity != null && activity.prefsHelper != null){
                        this.pendingWoeidUrl = YahooWeatherClient.buildSecureWoeidUrl(address);
                        synchronized (activity.prefsHelper.woeidRequestTag) {
                            // The request counter is raised, the tag set to its text and the done
                            // flag cleared before the request is posted, so the poll below cannot
                            // see an earlier request's completion.
                            activity.prefsHelper.woeidRequestCount = activity.prefsHelper.woeidRequestCount + 1;
                            activity.prefsHelper.woeidRequestTag = String.valueOf(activity.prefsHelper.woeidRequestCount);
                            activity.prefsHelper.woeidDone = false;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.prefsHelper.requestWoeid(LocationProcessor.this.pendingWoeidUrl);
                            }
                        });
                    }
                    // Polls every 100 ms up to 30 times, about 3 seconds, and ends early when
                    // done. A stop of either the worker or the processor, or an interrupt, returns
                    // null at once.
                    for (int n=0; n < 30; n++){
                        // Sleep for up to 3 seconds
                        try {
                            Thread.sleep(100);
                            if (!thread.running || !running || thread.isInterrupted()){
                                return weather;
                            }
                            if (activity.prefsHelper.woeidDone == true){
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return weather;
                        }
                    }
                    if (activity.prefsHelper.woeidDone == true){
                        // Successful secure lookup
                        if (activity.prefsHelper.woeidResult != null){
                            // The helper's result is passed to fetchText, and the returned text
                            // goes through the same identifier parse as a direct response.
                            address_data = YahooWeatherClient.fetchText(activity.prefsHelper.woeidResult);
                            locationLookupSuccess = true;
                        }
                    }
                }
            }
            if (locationLookupSuccess && address_data != null){
                // Now lookup place id
                Document address_doc = YahooWeatherClient.parseDocument(address_data);
                if (address_doc != null) {
                    String woeid = YahooWeatherClient.getWoeid(address_doc);
                    if (woeid != null) {
                        String weather_data = null;
                        // yahooDeprecated is false in this method, so the condition request is
                        // attempted whenever an identifier was found, and the flag is passed on to
                        // parseCondition.
                        if (!yahooDeprecated) {
                            // Check for secure request
                            if (activity.prefsHelper.enabled) {
                                if (activity != null && activity.prefsHelper != null) {
                                    this.pendingWeatherUrl = YahooWeatherClient.buildConditionUrl(woeid);
                                    synchronized (activity.prefsHelper.weatherRequestTag) {
                                        activity.prefsHelper.weatherRequestCount = activity.prefsHelper.weatherRequestCount + 1;
                                        activity.prefsHelper.weatherRequestTag = String.valueOf(activity.prefsHelper.weatherRequestCount);
                                        activity.prefsHelper.weatherDone = false;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.prefsHelper.requestWeather(LocationProcessor.this.pendingWeatherUrl);
                                        }
                                    });
                                }
                                // Same 3-second polling and stop rules as the identifier request.
                                for (int n = 0; n < 30; n++) {
                                    // Sleep for up to 3 seconds
                                    try {
                                        Thread.sleep(100);
                                        if (!thread.running || !running || thread.isInterrupted()) {
                                            return weather;
                                        }
                                        if (activity.prefsHelper.weatherDone == true) {
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return weather;
                                    }
                                }
                                if (activity.prefsHelper.weatherDone == true) {
                                    // Successful secure lookup
                                    if (activity.prefsHelper.weatherResult != null) {
                                        weather_data = YahooWeatherClient.fetchTextOrEmpty(activity.prefsHelper.weatherResult);
                                    }
                                }
                            }
                        }
                        // Without condition text from the helper, weather stays null and nothing
                        // is saved.
                        if (weather_data != null) {
                            Document weather_doc = YahooWeatherClient.parseXml(weather_data);
                            if (weather_doc != null) {
                                weather = YahooWeatherClient.parseCondition(weather_doc, yahooDeprecated);
                                if (weather != null) {
                                    if (weather.code != null){
                                        int value = Integer.valueOf(weather.code);
                                        if (value >= 1 && value <= 47){
                                            // Load icon
                                            String name = Integer.valueOf(weather.code)+".png";
                                            weather.icon = activity.loadAssetBitmap(name);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // On success, update the weather preferences for cache
            if (weather != null){
                // Code and temperature are stored as integers, so both must parse as whole
                // numbers. For example "72" parses, while "72.5" would throw
                // NumberFormatException.
                if (weather.code != null && weather.temperature != null && location != null){
                    // Set lookup as successful
                    activity.settings.wiIsCached = true;
                    // Set timestamp in milliseconds of lookup
                    activity.settings.wiLastTimeMilli = System.currentTimeMillis();
                    // Set location to which weather applies
                    activity.settings.wiLatitude = location.getLatitude();
                    activity.settings.wiLongitude = location.getLongitude();
                    // Set condition
                    activity.settings.wiConditionCode = Integer.valueOf(weather.code);
                    // Set temperature
                    activity.settings.wiConditionTemp = Integer.valueOf(weather.temperature);
                    // Saving makes this result available to loadCachedWeather on later passes,
                    // within its time and 3000 m limits.
                    activity.settings.saveWeatherInfoPrefs();
                }
            }
        }
        return weather;
    }

    class ButtonUpdater implements Runnable {
        /**
         * Runs on the UI thread after each pass and holds results while it sets the capture icon.
         * With no location, or with GPS use 0, the icon is the plain one. Otherwise it is the POI
         * icon when useDeviceLocation is true and the cross icon when it is false. The bottom bar
         * is rotated in every case.
         */
        @Override
        public void run() {
            // Update the button icon
            if (activity.focusOverlay.zoomIndicator != null) {
                // The toolbar is rotated only when the zoom indicator exists.
                activity.viewRotator.rotateToolBar(activity.currentOrientation);
            }
            synchronized (results) {
                if (results.location != null) {
                    // The GPS use setting is parsed again here, independently of the value the
                    // worker read.
                    if (Integer.parseInt(activity.settings.cameraSettings.gpsUse) != 0) {
                        if (activity.settings.useDeviceLocation == true){
                            // Show the poi capture icon
                            activity.captureIcon.setImageDrawable(
                                    context.getResources().getDrawable(
                                            R.drawable.btn_capture_poi_inside_normal));
                        }else {
                            // Show the capture icon
                            activity.captureIcon.setImageDrawable(
                                    context.getResources().getDrawable(
                                            R.drawable.btn_capture_cross_inside_normal));
                        }
                        // Rotate button
                        activity.viewRotator.rotateBottomBar(activity.currentOrientation);
                    } else {
                        // Show the capture icon
                        activity.captureIcon.setImageDrawable(
                                context.getResources().getDrawable(
                                        R.drawable.btn_capture_inside_normal));
                        // Rotate button
                        activity.viewRotator.rotateBottomBar(activity.currentOrientation);
                    }
                } else {
                    // Show the capture icon
                    activity.captureIcon.setImageDrawable(
                            context.getResources().getDrawable(
                                    R.drawable.btn_capture_inside_normal));
                    // Rotate button
                    activity.viewRotator.rotateBottomBar(activity.currentOrientation);
                }
            }
        }
    }

}
