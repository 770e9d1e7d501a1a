package com.solmebex.weather.timestamp.camera.util;

/**
 * The newest image in the media store, filled by MediaQuery.loadLatestImage.
 */
public class LatestImage {
    public boolean found = false;
    public String path;
    public long dateModified; // seconds
    /**
     * The media store row id, kept as text.
     */
    public String id;
}
