// Stand-in for Google Play services' GoogleApiClient: the sign-in service. It connects when the device
// holds a Google account, else it reports a failure whose resolution is the device's add-account screen.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
			client = new GoogleApiClient(context, callbacks, listener);
		}

		/**
		 * addApi here and addScope below ignore their argument; the real Builder records each API
		 * and scope for the client it builds.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private static final String TAG = "GoogleApiClient", ACCOUNT_TYPE = "com.google";

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener listener;
	private Account account;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
		this.context = context;
		this.callbacks = callbacks;
		this.listener = listener;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
			if (accounts.length > 0) {
				account = accounts[0];
				Log.v(TAG, "connected as " + account.name);
				callbacks.onConnected(null);
			}
			else {
				final Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
						.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {ACCOUNT_TYPE});
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount));
			}
		});
	}

	public void disconnect() {
		account = null;
	}

	public boolean isConnected() {
		return account != null;
	}

	/** The account this client is connected as, or null. */
	public Account getAccount() {
		return account;
	}
}
