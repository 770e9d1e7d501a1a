// Stand-in for Google Play services Marker: a marker handle, shows nothing.
package com.google.android.gms.maps.model;

public final class Marker {
}
