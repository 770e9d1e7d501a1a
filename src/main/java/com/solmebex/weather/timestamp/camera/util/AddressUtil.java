/*
 * Picks a place name and a region name from an Android Address, each preferring the broader field
 * and falling back to its sub-field; a null address, or both fields null, gives null.
 */
package com.solmebex.weather.timestamp.camera.util;

import android.location.Address;

public class AddressUtil {

    public static String getLocalityName(Address address) {
        String locality = null;
        if (address != null) {
            locality = address.getLocality();
            if (locality == null) {
                locality = address.getSubLocality();
            }
        }
        return locality;
    }

    public static String getAdminRegion(Address address) {
        String results = null;
        if (address != null) {
            results = address.getAdminArea();
            if (results == null) {
                results = address.getSubAdminArea();
            }
        }
        return results;
    }
}
