/*
 * Reverse-geocodes a location with the platform Geocoder and joins the first result's address
 * lines, falling back to the caller's text at every failure.
 */
package com.dalriren.cosmos_sync.util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

/**
 * Turns a location into a one-line readable place (reverse geocoding).
 */
public class LocationFormatter {

	/**
	 * Returns the address lines of the place at the location, joined on one line, or the previous
	 * text when the location is missing or no address can be found.
	 */
	public static String formatLocation(Context c, Location location, String previous) {
		// Geocoder.isPresent is false when the device has no geocoding backend.
		if (location == null || !Geocoder.isPresent()) return previous;
		try {
			List<Address> addresses = new Geocoder(c, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) return previous;
			Address a = addresses.get(0);
			StringBuilder text = new StringBuilder();
			// getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and
			// previous is returned; lines "1 Main St" and "Springfield" give "1 Main St,
			// Springfield".
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
				if (i > 0) text.append(", ");
				text.append(a.getAddressLine(i));
			}
			return text.length() > 0 ? text.toString() : previous;
		} catch (IOException | IllegalArgumentException e) {
			return previous;
		}
	}
}
