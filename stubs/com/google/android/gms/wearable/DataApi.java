// Stand-in for Google Play services' DataApi: there is no wearable, so each data item put while the
// client is connected is logged under the tag DataApi.
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DataApi {
	public static class DataItemResult {
		private final Status status;

		DataItemResult(Status status) {
			this.status = status;
		}

		public Status getStatus() {
			return status;
		}
	}

	public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
		if (!client.isConnected()) {
			return new PendingResult<>(new DataItemResult(new Status(Status.API_NOT_CONNECTED)));
		}
		Log.v("DataApi", "put " + request);
		return new PendingResult<>(new DataItemResult(new Status(Status.SUCCESS)));
	}
}
