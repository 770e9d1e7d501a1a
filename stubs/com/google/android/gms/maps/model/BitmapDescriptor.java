// Stand-in for Google Play services BitmapDescriptor: a marker icon handle.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
