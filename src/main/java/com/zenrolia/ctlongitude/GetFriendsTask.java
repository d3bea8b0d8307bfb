/*
 * Fetches the signed-in user's friends from the web server as a JSON array on a background thread,
 * turns each element into a Friend with a geocoded address, and also geocodes the phone's last
 * network position. doInBackground fills ownAddress before it returns, and onPostExecute reads it
 * on the main thread, so the field carries this second result across threads. Any IOException or
 * JSONException ends the whole load with a null list.
 */
package com.zenrolia.ctlongitude;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.zenrolia.ctlongitude.common.Friend;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the friends of the signed-in user from the web server and geocodes their positions and the
 * phone's own last known position. The listener gets the list on the main thread; after a failure it
 * is not called, so the list on screen stays as it was.
 */
public class GetFriendsTask extends AsyncTask<Void, Void, List<Friend>> {

	private final Context context;
	private final MainActivity.GotFriendsListener listener;
	/**
	 * Written only in doInBackground, after all friends are parsed; it stays null when there is no
	 * last known position or geocoding finds nothing.
	 */
	private Address ownAddress;

	public GetFriendsTask(Context context, MainActivity.GotFriendsListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected List<Friend> doInBackground(Void... params) {
		try {
			final URL url = new URL(MainActivity.WEB_URL + MainActivity.FRIENDS_URL + "?userid="
					+ URLEncoder.encode(MainActivity.getAccountUserId(context), "UTF-8"));
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			final StringBuilder json = new StringBuilder();
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// Lines are joined without their line breaks, which leaves the JSON meaning
				// unchanged.
				for (String line; (line = reader.readLine()) != null; ) {
					json.append(line);
				}
			}
			finally {
				// Runs even when reading throws; that IOException then reaches the outer catch.
				connection.disconnect();
			}

			final JSONArray friendsArray = new JSONArray(json.toString());
			final List<Friend> friends = new ArrayList<>();
			for (int i = 0; i < friendsArray.length(); i++) {
				final Friend friend = new Friend();
				friend.setFromJSON(friendsArray.getJSONObject(i));
				// Each friend costs one blocking geocoder lookup on this background thread, and a
				// null location gives a null address.
				friend.address = geocode(friend.location);
				friends.add(friend);
			}
			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// getLastKnownLocation can give null, which geocode turns into a null address.
			ownAddress = geocode(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			return friends;
		}
		catch (IOException | JSONException e) {
			Log.e(getClass().getSimpleName(), "Cannot get friends from " + MainActivity.WEB_URL, e);
			return null;
		}
	}

	/** Returns the first address found for the location, or null. */
	private Address geocode(Location location) {
		if (location == null) {
			return null;
		}
		try {
			// Asks for at most one result; a geocoder IOException is logged and gives null, so one
			// failed lookup never fails the whole task.
			final List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		}
		catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Cannot geocode " + location, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<Friend> friends) {
		// null here is what doInBackground returns after a network or JSON error.
		if (friends != null) {
			listener.gotFriends(friends, ownAddress);
		}
	}
}
