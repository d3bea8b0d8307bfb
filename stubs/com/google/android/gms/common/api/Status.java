// Stand-in for Google Play services' Status: the outcome of a call, 0 meaning success.
package com.google.android.gms.common.api;

public class Status {
	public static final int SUCCESS = 0, API_NOT_CONNECTED = 17;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
