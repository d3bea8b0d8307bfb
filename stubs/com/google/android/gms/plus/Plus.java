// Stand-in for Google Play services' Plus: the signed-in account and person of a GoogleApiClient.
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

/**
 * Answers the account name and person from a connected client's account.
 */
public final class Plus {
	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope();
	public static final Accounts AccountApi = new Accounts();
	public static final People PeopleApi = new People();

	private static final String TAG = "Plus";

	public static final class Accounts {
		public String getAccountName(GoogleApiClient client) {
			return client.isConnected() ? client.getAccount().name : null;
		}

		public void clearDefaultAccount(GoogleApiClient client) {
			// Only logs, where Play services clears the default account.
			Log.v(TAG, "default account cleared");
		}

		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			Log.v(TAG, "access revoked for " + getAccountName(client));
			client.disconnect();
			return new PendingResult<>(new Status(Status.SUCCESS));
		}
	}

	public static final class People {
		/** The signed-in person, whose id is the account's name; null when not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? new Person(client.getAccount().name) : null;
		}
	}
}
