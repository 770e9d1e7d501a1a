/*
 * Converts between latitude/longitude and Web Mercator world pixels, where the whole world is one
 * 256-px tile at zoom 0 and doubles in width with each zoom level. x grows eastward and y
 * southward, with the prime meridian and equator at 128 before zoom scaling.
 */
package com.solmebex.weather.timestamp.camera.data;

public final class MercatorProjection {
	  
	  public final class PixelPoint {
		  public double x;
		  public double y;
		  public PixelPoint(double _x, double _y) {
			  this.x = _x;
			  this.y = _y;
		  }
	  }
	    
	  private final int tileSize = 256;
	  private PixelPoint origin;
	  private double pixelsPerLonDegree;
	  private double pixelsPerLonRadian;
	 
	  public MercatorProjection() {
		    origin          = new PixelPoint((double)tileSize / 2, (double)tileSize / 2);
		    pixelsPerLonDegree  = (double)tileSize / 360;
		    pixelsPerLonRadian  = (double)tileSize / (2 * Math.PI);
		  }
		  
		  public PixelPoint createPoint(double _x, double _y)
		  {
			  return new PixelPoint(_x, _y);
		  }
	 
		  double clamp(double x, double a, double b)
		  {
			  return Math.min(Math.max(x, a), b);
		  }
		  
		  // convert degrees to radians
		  double toRadians(double deg) {
		    return deg * (Math.PI / 180);
		  }
		 
		  // convert radians to degrees
		  double toDegrees(double rad) {
		    return rad / (Math.PI / 180);
		  }
		 
		  public PixelPoint latLngToPixel(double lat, double lon, int zoom) {
			    PixelPoint point = new PixelPoint(0, 0);
			    // At zoom 0, longitude 90 gives x = 128 + 90 * 256 / 360 = 192.
			    point.x = origin.x + lon * pixelsPerLonDegree;
			    // Clamping sin(lat) to ±0.9999 keeps the log finite, limiting latitudes to roughly
			    // ±89.2°.
			    double siny = clamp(Math.sin(toRadians(lat)), -0.9999, 0.9999);
			    point.y = origin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian;
			    
			    // 1 << zoom is int arithmetic, so zoom must lie between 0 and 30; at zoom 15 the
			    // world spans 256 * 32768 px.
			    double numTiles = 1 << zoom;
			    point.x *= numTiles;
			    point.y *= numTiles;
			    
			    return point;
		  }
		 
		  // scales the given point in place; the result holds longitude in x and latitude in y
		  public PixelPoint pixelToLatLng(PixelPoint point, int zoom) {
			    double numTiles = 1 << zoom;
			    point.x /= numTiles;
			    point.y /= numTiles;
			    
			    // Undoes the origin shift, then inverts the Mercator formula with lat = 2 *
			    // atan(e^y) - π/2.
			    double x = (point.x - origin.x) / pixelsPerLonDegree;
			    double y = (point.y - origin.y) / -pixelsPerLonRadian;
			    
			    double exp = Math.exp(y);
			    double atan = Math.atan(exp);
			    double lat = toDegrees((2 * atan) - (Math.PI / 2));
			    double lng = x;
			    
			    return new PixelPoint(lng, lat);
		  }
		  
		  public PixelPoint pixelDistance(double lat1, double lng1, double lat2, double lng2, int zoom){
			  // Gives the first point's pixels minus the second's at one zoom.
			  PixelPoint distance = new PixelPoint(0, 0);
			  PixelPoint latlng1Pixel = latLngToPixel(lat1, lng1, zoom);
			  PixelPoint latlng2Pixel = latLngToPixel(lat2, lng2, zoom);
			  distance.x = latlng1Pixel.x - latlng2Pixel.x;
			  distance.y = latlng1Pixel.y - latlng2Pixel.y;
			  return distance;
		  }

}
