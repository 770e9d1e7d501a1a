package com.solmebex.weather.timestamp.camera.menu;

/**
 * The camera settings record (PreferenceStore.cameraSettings): each choice is kept as a string,
 * list values as their row index. The camera values are filled from the open camera when loaded.
 */
public class CameraSettings {
    // "0" back camera, "1" front camera
    public String cameraFace = "0";

    public String flash;
    public String scene;
    public String exposure;
    public String whiteBalance;
    public String iso;
    public String effect;
    public String focus;
    public String antibanding;
    public String pictureWidth;
    public String pictureHeight;
    public String previewWidth;
    public String previewHeight;
    public String currentPictureWidth;
    public String currentPictureHeight;

    public String pictureQuality = "0";
    /**
     * With gpsUse "0" the menu sets gpsPictureSave to "2" and keeps it there whatever row is
     * chosen.
     */
    public String gpsUse = "2";
    public String gpsPictureSave = "0";
    public String mapType = "0";
    public String mapResolution = "1";
    /**
     * Holds the map zoom level itself rather than a row index: row 5 of its menu keeps "16".
     */
    public String mapZoomScale = "15";
    public String mapSize = "0";
    public String photoViewer = "0";
    public String soundEnable = "1";
    public String warningDialogEnable = "1";
    /**
     * A number kept as text, like every field here.
     */
    public String currentTimeMillis = "0";
    // "1" swaps the two sideways EXIF orientations (6 and 8) of a capture
    public String alignmentMode = "0";
}
