package com.solmebex.weather.timestamp.camera.data;

import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through the web geocoding service (JSON answer: results[].address_components
 * with types, formatted_address), used when the platform Geocoder fails or finds nothing.
 */
public class GeocoderFallback {
	public static String baseUrl = "https://maps.googleapis.com/maps/api/geocode/json";

	/** Never throws; an unreachable service or an unreadable answer gives an empty list. */
	public static List<Address> getFromLocation(double latitude, double longitude, int max) {
		List<Address> list = new ArrayList<Address>();
		// The coordinates and the default locale's language go into the query; a null fetch result
		// gives the empty list.
		String text = YahooWeatherClient.fetchText(baseUrl + "?latlng=" + latitude + "," + longitude
				+ "&sensor=true&language=" + Locale.getDefault().getLanguage());
		if (text == null) {
			return list;
		}
		try {
			JSONArray results = new JSONObject(text).optJSONArray("results");
			for (int i = 0; results != null && i < results.length() && list.size() < max; i++) {
				JSONObject result = results.getJSONObject(i);
				JSONArray parts = result.getJSONArray("address_components");
				Address address = new Address(Locale.getDefault());
				address.setLatitude(latitude);
				address.setLongitude(longitude);
				String number = null;
				for (int k = 0; k < parts.length(); k++) {
					JSONObject part = parts.getJSONObject(k);
					// Matching the quoted type inside the array's JSON text keeps "locality" from
					// matching "sublocality"; the first matching branch wins for a component.
					String types = part.getJSONArray("types").toString();
					String name = part.getString("long_name");
					if (types.contains("\"country\"")) {
						address.setCountryName(name);
						address.setCountryCode(part.optString("short_name"));
					} else if (types.contains("\"administrative_area_level_1\"")) {
						address.setAdminArea(name);
					} else if (types.contains("\"locality\"")) {
						address.setLocality(name);
					} else if (types.contains("\"route\"")) {
						address.setThoroughfare(name);
					} else if (types.contains("\"street_number\"")) {
						number = name;
					} else if (types.contains("\"postal_code\"")) {
						address.setPostalCode(name);
					}
				}
				String street = address.getThoroughfare();
				if (street != null && number != null) {
					// E.g. street_number 12 and route Main St give "12 Main St"; without a route
					// the formatted address is used, even if a number was found.
					street = number + " " + street;
				}
				address.setAddressLine(0, street != null ? street : result.optString("formatted_address", null));
				list.add(address);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
