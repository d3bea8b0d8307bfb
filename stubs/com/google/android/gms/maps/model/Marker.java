// Stand-in for Google Play services' Marker: a marker on the stand-in map.
package com.google.android.gms.maps.model;

import android.util.Log;

public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public void showInfoWindow() {
		Log.v("GoogleMap", "info window " + options);
	}
}
