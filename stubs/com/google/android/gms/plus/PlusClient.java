// Stand-in for Google Play services' PlusClient: only its listener, which Play services calls when the
// user revokes the app's access.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;

public class PlusClient {
	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}
}
