// Stand-in for Google Play services' DataMap: the data of one data item, kept in a Bundle.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class DataMap {
	private final Bundle bundle = new Bundle();

	public static DataMap fromBundle(Bundle bundle) {
		final DataMap dataMap = new DataMap();
		dataMap.bundle.putAll(bundle);
		return dataMap;
	}

	public void putAll(DataMap dataMap) {
		bundle.putAll(dataMap.bundle);
	}

	@Override
	public String toString() {
		return bundle.toString();
	}
}
