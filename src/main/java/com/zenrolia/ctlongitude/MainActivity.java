/*
 * Shows the signed-in user's friends as markers on a Google map once a GoogleApiClient with the
 * Plus and Wearable APIs connects. In onConnected it stores the account name and user id in the
 * default shared preferences, loads friends through GetFriendsTask (or from built-in demo data
 * when WEB_URL is empty), and may start location updates through LocationReceiver. Both friend
 * sources end in gotFriendsListener, which replaces the shared friends list, redraws the markers,
 * refits the camera, rebuilds the options menu and pushes each friend to the wearable data layer.
 * The friends submenu maps item ids back to list positions, so the menu and the list must stay in
 * step.
 */
package com.zenrolia.ctlongitude;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.zenrolia.ctlongitude.common.Friend;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// The following lines are provided for getting debug certificate fingerprint
//keytool -list -keystore <path to your keystore>
//keytool -list -keystore %USERPROFILE%/.android/debug.keystore

public class MainActivity extends Activity
		implements 	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
					PlusClient.OnAccessRevokedListener {

	/**
	 * Callback through which a friends lookup hands back its result; ownAddress is the user's own
	 * address, passed on when formatting each friend's address, and the demo path passes null.
	 */
	public interface GotFriendsListener {
		void gotFriends(final List<Friend> friends, Address ownAddress);
	};

	/* Set the CLIENT_ID to the web client id from the google api console https://console.developers.google.com
	*  OAUTH_CLIENT_SCOPE has to be the server client ID for your application.
	*/
	static final String CLIENT_ID 			= "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Joins the fixed prefix with CLIENT_ID, so the token scope always names the same client id as
	 * the constant above.
	 */
	static final String OAUTH_CLIENT_SCOPE	= "audience:server:client_id:" + CLIENT_ID;
	
	/**
	 * Read once from a JVM system property; an empty value makes getFriends use demo data and
	 * makes openBrowser show a toast instead of opening a page.
	 */
	static String WEB_URL = System.getProperty("ctlongitude.webUrl", "");	// if not specified, demo mode is on

	static final String POSITION_URL = "ajax/setloc.php";
	static final String FRIENDS_URL	= "ajax/friends.php";
	
	/**
	 * Request code that onActivityResult matches to retry the connection after a sign-in
	 * resolution.
	 */
	protected static final int REQUEST_CODE_SIGN_IN = 0;

	private GoogleApiClient googleApiClient;
	/**
	 * Last failure reported by onConnectionFailed; stays null until a connect has failed, and the
	 * sign-in button does nothing while it is null.
	 */
	private ConnectionResult connectionResult;

	private GoogleMap map;
	/**
	 * Own address from the most recent friends result; null after demo data.
	 */
	private Address currentAddress;

	/**
	 * Friend submenu ids start here: the friend at list index i gets id FRIENDS_MENU_ID + i, so
	 * the second friend gets Menu.FIRST + 1.
	 */
	private static final int FRIENDS_MENU_ID = Menu.FIRST;

	/**
	 * Keys in the default shared preferences, read by the static getters at the end of the class
	 * so other components see the same values.
	 */
	private static final String ACCOUNTNAME = "accountName";
	private static final String USERID = "userId";
	private static final String SENDLOCATIONUPDATES = "sendLocationUpdates";

	/**
	 * The single list read by the markers, the friends submenu, menu selection and the wearable
	 * push; only gotFriendsListener replaces its contents.
	 */
	private final List<Friend> friends = new ArrayList<>();
	private final GotFriendsListener gotFriendsListener = new GotFriendsListener() {
		@Override
		public void gotFriends(List<Friend> gotfriends, Address ownAddress) {
			currentAddress = ownAddress;
			// The list is refilled before invalidateOptionsMenu, showAllFriendsOnMap and
			// sendToWearable run, because all three read it; copying into the final field keeps
			// every reader on one list.
			friends.clear();
			friends.addAll(gotfriends);
			invalidateOptionsMenu();

			// Clearing the map first drops markers of friends who are no longer in the result;
			// each new marker is stored on its friend so showMarkerInfoForFriend can open its info
			// window later.
			map.clear();
			for (final Friend friend : friends) {
				final MarkerOptions marker = new MarkerOptions();
				marker.position(new LatLng(friend.location.getLatitude(), friend.location.getLongitude()));
				marker.title(friend.name + " (" + friend.getFormattedDate() + ")");
				// The snippet is set only when the friend has an address, formatted relative to
				// currentAddress, which is null for demo data.
				if (friend.address != null) {
					marker.snippet(friend.getFormattedAddress(currentAddress));
				}
				friend.marker = map.addMarker(marker);
			}

			showAllFriendsOnMap();

			sendToWearable();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The activity is its own connection and failure callback; the Plus login scope lets
		// onConnected read the account name and current person.
		googleApiClient = new GoogleApiClient.Builder(this, this, this)
				.addApi(Plus.API)
				.addApi(Wearable.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		// When getMap returns null, neither the my-location layer nor the sign-in click handler is
		// set up.
		map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();

		if (map == null) {
			Log.e(getClass().getSimpleName(), "Google Map control not found");
		}
		else {
			map.setMyLocationEnabled(true);

			findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a stored failure can be resolved; the outcome returns to
					// onActivityResult under REQUEST_CODE_SIGN_IN.
					if (!googleApiClient.isConnected() && connectionResult != null) {
						try {
							connectionResult.startResolutionForResult(MainActivity.this, REQUEST_CODE_SIGN_IN);
						}
						catch (IntentSender.SendIntentException e) {
							// Unable to resolve connection failure
							Log.e(getClass().getSimpleName(), "Connection resolution interrupted", e);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connect to Google Play Services (if available)
		final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Without Play services the client never connects, so onConnected and with it the friends
		// load never run.
		if (errorCode != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "This app requires an Android device with Google Play services", Toast.LENGTH_LONG).show();
		}
		else {
			googleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with connect in onStart, so the client is connected only between start and stop.
		googleApiClient.disconnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Runs each time the menu is prepared, so after invalidateOptionsMenu the friends submenu
		// is rebuilt from the current list and the checkbox shows the stored preference.
		fillFriendsMenu(menu.findItem(R.id.friendsSubMenu).getSubMenu());
		// initialize menu entry:
		menu.findItem(R.id.sendLocationUpdates).setChecked(getSendLocationUpdates(this));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				getFriends();
				return true;
			case R.id.openInWeb:
				openBrowser();
				return true;
			case R.id.sendLocationUpdates:
				toggleLocationUpdates();
				return true;
			case R.id.disconnect:
				signOut();
				return true;
			default:
				// With two friends, ids FRIENDS_MENU_ID and FRIENDS_MENU_ID + 1 select list
				// indexes 0 and 1; a higher id fails the size check and goes to the superclass.
				if (item.getItemId() >= FRIENDS_MENU_ID && item.getItemId() - FRIENDS_MENU_ID < friends.size()) {
					Friend friend =	friends.get(item.getItemId() - FRIENDS_MENU_ID);
					centerMapOnFriend(friend);
					showMarkerInfoForFriend(friend);
					return true;
				}
				return super.onOptionsItemSelected(item);
		}
	}

	private void fillFriendsMenu(SubMenu subMenu) {
		subMenu.clear();
		int ind = 0;
		for(Friend friend : friends) {
			// The item id encodes the list position so onOptionsItemSelected can find the friend
			// again.
			subMenu.add(Menu.NONE, ind + FRIENDS_MENU_ID, Menu.NONE, friend.name);
			ind++;
		}
	}

	private void signOut() {
		// When the client is not connected, sign-out does nothing at all.
		if(googleApiClient.isConnected()) {

			// Clearing the default account before revoking makes the next connect ask for an
			// account again.
			Plus.AccountApi.clearDefaultAccount(googleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(googleApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status result) {
					findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
					Toast.makeText(MainActivity.this, "Logged out", Toast.LENGTH_SHORT).show();
					// The activity finishes once revocation reports back, whatever the returned
					// status.
					finish();
				}
			});
		}

	}

	private void centerMapOnFriend(Friend friend) {
		// Zoom is set to 15 regardless of the current zoom level.
		final CameraPosition center = new CameraPosition.Builder().target(new LatLng(friend.location.getLatitude(), friend.location.getLongitude())).zoom(15).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(center));
	}

	private void showAllFriendsOnMap() {
		// LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
		// an empty list returns early.
		if (friends.size() == 0) {
			Log.v(getClass().getSimpleName(), "no friends to show");
			return;
		}

		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (final Friend friend : friends) {
			builder.include(new LatLng(friend.location.getLatitude(), friend.location.getLongitude()));
		}
		final LatLngBounds bounds = builder.build();
		// 40 density-independent pixels converted to pixels: at a density of 2.0 the padding is 80
		// px.
		final int border = (int) (40 * getResources().getDisplayMetrics().density);
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, border));
	}

	private void toggleLocationUpdates() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Negates the stored value, which defaults to true, so the first toggle on a fresh install
		// turns updates off; commit writes before the receiver is started or stopped.
		boolean sendUpdates = !getSendLocationUpdates(this);
		prefsEditor.putBoolean(SENDLOCATIONUPDATES, sendUpdates);
		prefsEditor.commit();
		if(sendUpdates) {
			LocationReceiver.startPositionUpdates(this);
		}
		else {
			LocationReceiver.stopPositionUpdates(this);
		}
	}

	private void showMarkerInfoForFriend(Friend friend) {
		// No info window opens until gotFriendsListener has added a marker for this friend.
		if (friend.marker != null) {
			((Marker) friend.marker).showInfoWindow();
		}
	}

	private void openBrowser() {
		// Demo mode has no web address, and nothing handles a view intent with an empty Uri.
		if (WEB_URL.length() == 0) {
			Toast.makeText(this, "No server specified, using demo data.", Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL));
		startActivity(i);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.v(getClass().getSimpleName(), "onConnected");

		// Connected, so the sign-in button is no longer needed.
		findViewById(R.id.sign_in_button).setVisibility(View.GONE);

		// The stored name and user id feed the static getters; the user id is written only when a
		// current person is returned, otherwise the earlier value stays.
		final String accountName = Plus.AccountApi.getAccountName(googleApiClient);
		Toast.makeText(this, accountName + " is connected.", Toast.LENGTH_LONG).show();
		// store account name:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(ACCOUNTNAME, accountName);
		Person user = Plus.PeopleApi.getCurrentPerson(googleApiClient);
		if (user != null) {
			prefsEditor.putString(USERID, user.getId());
		}
		prefsEditor.commit();

		// Friends load only after a successful connect, since the wearable push in
		// gotFriendsListener uses this client.
		getFriends();
		
		// Restores location updates on every connect while the preference is on.
		if(getSendLocationUpdates(this)) {
			LocationReceiver.startPositionUpdates(this);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.v(getClass().getSimpleName(), "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.v(getClass().getSimpleName(), "onConnectionFailed " + result);

		// Kept so the sign-in button can start its resolution later.
		connectionResult = result;
		findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Any other result, such as a cancelled sign-in, goes to the superclass and leaves the
		// client unconnected with the sign-in button still shown.
		if (requestCode == REQUEST_CODE_SIGN_IN && responseCode == RESULT_OK) {
			// connection failed, but can be resolved
			// now try to connect again (should not fail again)
			googleApiClient.connect();
		}
		else {
			super.onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	public void onAccessRevoked(ConnectionResult status) {
		Log.v(getClass().getSimpleName(), "access revoked, logged out");
		// Uses the account name stored by onConnected.
		Toast.makeText(this, getAccountName(this) + " logged out.", Toast.LENGTH_LONG).show();
		findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
	}

	private void getFriends() {
		if(WEB_URL.length() != 0)  {
			// The task reports through gotFriendsListener, the same path the demo data takes.
			final GetFriendsTask friendsTask = new GetFriendsTask(this, gotFriendsListener);
			friendsTask.execute();
		}
		else {
			getDemoData();
		}
	}

	private void sendToWearable() {
		for (final Friend friend : friends) {
			Log.v(getClass().getSimpleName(), "Sending friend data to wearable: " + friend.name);

			// One data path per friend userid, so sending the same friend again replaces its data
			// item instead of adding another.
			PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/friend/" + friend.userid);
			DataMap dataMap = dataMapRequest.getDataMap();
			// The friend's Bundle is converted to a DataMap so the wearable side reads the same
			// keys.
			dataMap.putAll(DataMap.fromBundle(friend.toBundle()));
			PutDataRequest request = dataMapRequest.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);

			// The result is only logged; a failed put is not retried.
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult dataItemResult) {
					if (!dataItemResult.getStatus().isSuccess()) {
						Log.e(getClass().getSimpleName(), "ERROR: failed to putDataItem, status code: "
								+ dataItemResult.getStatus().getStatusCode());
					}
					else {
						Log.v(getClass().getSimpleName(), "Sent data item to wearable");
					}
				}
			});
		}
	}

	/**
	 * Builds two fixed friends and feeds them through the same listener as a server result, with a
	 * null own address.
	 */
	private void getDemoData() {
		Toast.makeText(this, "No server specified, using demo data.", Toast.LENGTH_LONG).show();
		final List<Friend> demo = new ArrayList<>();
		
		final Friend heise = new Friend();
		heise.location = new Location("");
		heise.userid = "heise";
		heise.location.setLatitude(52.3805309);
		heise.location.setLongitude(9.7917268);
		heise.name = "heise Verlag";
		heise.address = new Address(Locale.getDefault());
		heise.address.setCountryName("Deutschland");
		heise.address.setLocality("Hannover");
		heise.address.setThoroughfare("Karl-Wiechert-Allee 10");
		heise.timestamp = new Date();
		// The image travels inside the friend data as a data URI, so demo mode needs no server for
		// pictures.
		heise.imageuri = imageDataUri(R.drawable.heise);
		demo.add(heise);

		final Friend google = new Friend();
		google.userid = "google";
		google.location = new Location("");
		google.location.setLatitude(37.4220367);
		google.location.setLongitude(-122.0840278);
		google.name = "Google";
		google.address = new Address(Locale.getDefault());
		google.address.setCountryName("USA");
		google.address.setLocality("Mountain View");
		google.address.setThoroughfare("1600 Amphitheatre Pkwy");
		google.timestamp = new Date();
		google.imageuri = imageDataUri(R.drawable.google);
		demo.add(google);

		// Null own address, so friend addresses are formatted without a reference address.
		gotFriendsListener.gotFriends(demo, null);
	}
	
	@SuppressWarnings("deprecation")
	private Uri imageDataUri(int resid)
	{
		// The cast requires the resource to be a bitmap drawable; the bitmap is JPEG-encoded at
		// quality 80, then Base64-encoded.
		final BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(resid);
		final ByteArrayOutputStream bytestr = new ByteArrayOutputStream();
		drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, bytestr);
		final String base64str = Base64.encodeToString(bytestr.toByteArray(), Base64.DEFAULT);
		assert(base64str.length() < 100000);
		// The MIME type prefix matches the JPEG format used for compression above.
		return Uri.parse("data:image/jpeg;base64," + base64str);
	}

	public static String getAccountUserId(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns the id stored by onConnected, or an empty string if none has been stored yet.
		return prefs.getString(USERID, "");
	}

	public static String getAccountName(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(ACCOUNTNAME, "");
	}
	
	public static boolean getSendLocationUpdates(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to true, so location updates are on until the user turns them off.
		return prefs.getBoolean(SENDLOCATIONUPDATES, true);
	}
}
