// Stand-in for Google Play services' GoogleMap: draws nothing, and logs each marker, camera move,
// clear and info window under the tag GoogleMap.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	private static final String TAG = "GoogleMap";

	public void setMyLocationEnabled(boolean enabled) {
		Log.v(TAG, "my location " + enabled);
	}

	public void clear() {
		Log.v(TAG, "clear");
	}

	public Marker addMarker(MarkerOptions options) {
		Log.v(TAG, "marker " + options);
		return new Marker(options);
	}

	public void animateCamera(CameraUpdate update) {
		Log.v(TAG, "camera " + update);
	}
}
