/*
 * Registers this receiver, through a broadcast PendingIntent, for network-provider location
 * updates, and on each update sends the user id, account name and coordinates as a form POST to
 * POSITION_URL. startPositionUpdates and stopPositionUpdates build equal PendingIntents, so the
 * second one can cancel what the first registered. onReceive reads the account on the main thread
 * and hands the HTTP work to an AsyncTask, because network calls on the main thread throw.
 */
package com.zenrolia.ctlongitude;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Receives the phone's position updates and posts each position to the web server for the signed-in
 * user. Nothing is sent in demo mode or for an intent without a location.
 */
public class LocationReceiver extends BroadcastReceiver {

	private static final long MIN_TIME = 5 * 60 * 1000;	// ms between updates
	private static final float MIN_DISTANCE = 100;		// m between updates

	public static void startPositionUpdates(Context ctx) {
		// Updates arrive as broadcasts to onReceive, at most every 5 minutes (300000 ms) and only
		// after a move of 100 m.
		getLocationManager(ctx).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, getPendingIntent(ctx));
	}

	public static void stopPositionUpdates(Context ctx) {
		getLocationManager(ctx).removeUpdates(getPendingIntent(ctx));
	}

	private static LocationManager getLocationManager(Context ctx) {
		return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	private static PendingIntent getPendingIntent(Context ctx) {
		// Request code 0 and an Intent for the same class each time give an equal PendingIntent,
		// which is what lets removeUpdates find the registration; FLAG_UPDATE_CURRENT reuses the
		// existing one.
		return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, LocationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		// An empty WEB_URL marks demo mode; a missing KEY_LOCATION_CHANGED extra gives null.
		if (location == null || MainActivity.WEB_URL.length() == 0) {
			return;
		}
		// Both values are read here on the main thread and captured by the task below.
		final String userId = MainActivity.getAccountUserId(context);
		final String accountName = MainActivity.getAccountName(context);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Coordinates go in through Double.toString, for example lat=50.5&lng=8.75,
					// and need no encoding.
					final String form = "userid=" + URLEncoder.encode(userId, "UTF-8")
							+ "&name=" + URLEncoder.encode(accountName, "UTF-8")
							+ "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
					final HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.WEB_URL + MainActivity.POSITION_URL).openConnection();
					try {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						final OutputStream out = connection.getOutputStream();
						out.write(form.getBytes("UTF-8"));
						out.close();
						// getResponseCode makes the connection send the buffered form and wait for
						// the reply, so the post is complete before disconnect.
						Log.v(LocationReceiver.class.getSimpleName(), "Position posted, server answered " + connection.getResponseCode());
					}
					finally {
						connection.disconnect();
					}
				}
				catch (IOException e) {
					// A failed post is only logged; the position is not sent again until the next
					// update.
					Log.e(LocationReceiver.class.getSimpleName(), "Cannot post position", e);
				}
				return null;
			}
		}.execute();
	}
}
