// Stand-in for Google Play services' MapFragment: a plain area in place of the map, holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFAAD3DF);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
