// Stand-in for Google Play services' PutDataRequest: a data item ready to send.
package com.google.android.gms.wearable;

public class PutDataRequest {
	private final String path;
	private final DataMap dataMap;

	PutDataRequest(String path, DataMap dataMap) {
		this.path = path;
		this.dataMap = dataMap;
	}

	@Override
	public String toString() {
		return path + " " + dataMap;
	}
}
