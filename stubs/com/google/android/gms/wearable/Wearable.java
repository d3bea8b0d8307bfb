// Stand-in for Google Play services' Wearable: the link to a paired wearable.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
	public static final Api API = new Api();
	public static final DataApi DataApi = new DataApi();
}
