/*
 * Robolectric tests that drive MainActivity through sign-in with the device's Google accounts,
 * demo data when WEB_URL is empty, friends loaded from a local WebServer, the options menu,
 * location updates and sign-out. Each test instance starts its own WebServer on a free port, and
 * tearDown stops it and resets the static WEB_URL, so every test begins in demo mode. AsyncTask
 * work runs inline and the main looper is idled after actions, so the map's log lines, toasts and
 * menus can be checked right after each step.
 */
package com.zenrolia.ctlongitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.MapFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;

import server.WebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The sign-in tests expect this name back as both the account name and the user id.
	 */
	private static final String ACCOUNT = "ann@example.com";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Port 0 lets the system pick a free port; serve() reads the one actually bound.
	 */
	private final HttpServer server = WebServer.start(0);

	public MainActivityTest() throws IOException {
	}

	@Before
	public void setUp() {
		// Runs AsyncTask background work synchronously on the calling thread, so GetFriendsTask
		// and the receiver's position post finish before the next statement; their results still
		// need an idle main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Makes the Play services availability check pass; withoutPlayServicesToastAndNoConnection
		// removes the package again.
		shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// WEB_URL is static, so without this reset a serve() in one test would keep the next test
		// out of demo mode.
		MainActivity.WEB_URL = "";
	}

	private void addAccount() {
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	/** Points the app at the stand-in server. */
	private void serve() {
		MainActivity.WEB_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * With a form, setDoOutput turns the request into a POST; without one it is a GET. Used both
	 * to seed the server with positions and to read back what it stored.
	 */
	private String request(String path, String form) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.WEB_URL + path).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static MainActivity start() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling delivers callbacks posted during setup, such as the sign-in client's connect and
		// the friends task result, so the activity is signed in or failed on return.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The options menu as the action bar would build it. */
	private static Menu menu(MainActivity activity) {
		final Menu menu = new PopupMenu(activity, activity.findViewById(R.id.sign_in_button)).getMenu();
		// Calls both steps in the framework's order, so anything set while preparing, such as the
		// checked state, shows in the returned menu.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static SubMenu friendsMenu(MainActivity activity) {
		return menu(activity).findItem(R.id.friendsSubMenu).getSubMenu();
	}

	private static String logs(String tag) {
		// Messages are joined with newlines, which is why the patterns below use (?s) and match \n
		// between entries.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	private boolean updatesRequested() {
		// A registered PendingIntent means LocationReceiver.startPositionUpdates has run and
		// stopPositionUpdates has not.
		return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents().isEmpty();
	}

	private static int signInButton(Activity activity) {
		return activity.findViewById(R.id.sign_in_button).getVisibility();
	}

	@Test
	public void startShowsMapSignInButtonAndMenu() {
		final MainActivity activity = start();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);
		assertEquals(View.VISIBLE, signInButton(activity));

		final Menu menu = menu(activity);
		assertEquals(5, menu.size());
		assertTrue(menu.findItem(R.id.refresh) != null && menu.findItem(R.id.openInWeb) != null && menu.findItem(R.id.disconnect) != null);
		assertTrue(menu.findItem(R.id.sendLocationUpdates).isChecked());
		assertEquals(0, friendsMenu(activity).size());
	}

	@Test
	public void withoutPlayServicesToastAndNoConnection() {
		// Without the package the availability check reports SERVICE_MISSING, so the app never
		// connects even though an account exists, and the account name stays empty.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		addAccount();
		start();
		assertEquals("This app requires an Android device with Google Play services", ShadowToast.getTextOfLatestToast());
		assertEquals("", MainActivity.getAccountName(app));
	}

	@Test
	public void signInThroughAddAccountScreen() {
		final MainActivity activity = start();
		// No account exists yet, so the connection fails and the sign-in button starts the
		// add-account screen as its resolution.
		activity.findViewById(R.id.sign_in_button).performClick();
		final ShadowActivity.IntentForResult addAccount = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());

		// The account is added before RESULT_OK comes back, so the reconnect finds it and loads
		// the demo friends onto the map.
		addAccount();
		shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowToast.showedToast(ACCOUNT + " is connected."));
		assertEquals(View.GONE, signInButton(activity));
		assertEquals(ACCOUNT, MainActivity.getAccountName(app));
		assertEquals(ACCOUNT, MainActivity.getAccountUserId(app));
		assertTrue(logs("GoogleMap").contains("marker 'heise Verlag"));
		assertTrue(updatesRequested());
	}

	@Test
	public void demoFriendsOnMapInMenuAndOnWearable() {
		addAccount();
		final MainActivity activity = start();
		assertEquals("No server specified, using demo data.", ShadowToast.getTextOfLatestToast());

		final String map = logs("GoogleMap");
		// Demo markers come in order, then the camera fits a box around both points: southwest
		// takes the smaller latitude and longitude (37.4220367, -122.0840278), northeast the
		// larger (52.3805309, 9.7917268).
		assertTrue(map, map.matches("(?s).*marker 'heise Verlag \\(.+\\)' '[^']*' at lat/lng: \\(52.3805309,9.7917268\\)\n"
				+ "marker 'Google \\(.+\\)' '[^']*' at lat/lng: \\(37.4220367,-122.0840278\\)\n"
				+ "camera to fit LatLngBounds\\{southwest=lat/lng: \\(37.4220367,-122.0840278\\), northeast=lat/lng: \\(52.3805309,9.7917268\\)\\}.*"));

		assertEquals(2, friendsMenu(activity).size());
		assertEquals("heise Verlag", friendsMenu(activity).getItem(0).getTitle());
		assertEquals("Google", friendsMenu(activity).getItem(1).getTitle());

		assertTrue(logs("DataApi").matches("(?s)put /friend/heise .*avatar=data:image/jpeg;base64,.*\nput /friend/google .*name=Google.*"));
	}

	@Test
	public void friendsFromServerStayWhenServerFails() throws IOException {
		serve();
		// Two other users post positions before the app starts, so the friend list comes from the
		// server instead of demo data.
		request(MainActivity.POSITION_URL, "userid=7&name=Bob&lat=52.5&lng=13.25");
		request(MainActivity.POSITION_URL, "userid=8&name=Cid&lat=48.1&lng=11.5");
		addAccount();
		final MainActivity activity = start();
		assertTrue(logs("GoogleMap").matches("(?s).*marker 'Bob \\(.+\\)' 'null' at lat/lng: \\(52.5,13.25\\)\nmarker 'Cid .*"));
		assertEquals("Bob", friendsMenu(activity).getItem(0).getTitle());
		assertEquals("Cid", friendsMenu(activity).getItem(1).getTitle());

		// With the server gone the refresh fails with an IOException, GetFriendsTask returns null,
		// and the menu keeps its two entries.
		server.stop(0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("GetFriendsTask").contains("Cannot get friends"));
		assertEquals(2, friendsMenu(activity).size());
	}

	@Test
	public void pickedFriendIsCentredWithInfoWindow() {
		addAccount();
		final MainActivity activity = start();
		// Item 1 is Google, so the camera should centre on its coordinates.
		shadowOf(activity).clickMenuItem(friendsMenu(activity).getItem(1).getItemId());
		final String map = logs("GoogleMap");
		assertTrue(map, map.contains("camera to lat/lng: (37.4220367,-122.0840278) zoom 15.0"));
		assertTrue(map, map.contains("info window 'Google ("));
	}

	@Test
	public void openInWebShowsServer() {
		serve();
		final MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.openInWeb);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MainActivity.WEB_URL, intent.getDataString());

		// In demo mode there is no web address: nothing is started, and nothing crashes.
		MainActivity.WEB_URL = "";
		// checkActivities(true) makes startActivity throw when no activity handles the intent, so
		// a click that tried to open an empty address would fail the test.
		shadowOf(app).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.openInWeb);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sendLocationUpdatesToggles() {
		addAccount();
		final MainActivity activity = start();
		assertTrue(updatesRequested());

		// Each click flips the check mark and registers or removes the location updates to match.
		shadowOf(activity).clickMenuItem(R.id.sendLocationUpdates);
		assertFalse(menu(activity).findItem(R.id.sendLocationUpdates).isChecked());
		assertFalse(updatesRequested());

		shadowOf(activity).clickMenuItem(R.id.sendLocationUpdates);
		assertTrue(menu(activity).findItem(R.id.sendLocationUpdates).isChecked());
		assertTrue(updatesRequested());
	}

	@Test
	public void receiverPostsOwnPosition() throws IOException {
		serve();
		addAccount();
		start();
		final Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(50.5);
		location.setLongitude(8.75);
		// simulateLocation broadcasts through the registered PendingIntent to LocationReceiver,
		// whose post runs inline; asking as another user id then shows the stored row with 50.5
		// and 8.75.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(request(MainActivity.FRIENDS_URL + "?userid=other", null)
				.matches("\\[\\{\"userid\":\"" + ACCOUNT + "\",\"name\":\"" + ACCOUNT + "\",\"lat\":50.5,\"lng\":8.75,.*"));
	}

	@Test
	public void receiverSendsNothingWithoutLocationOrInDemoMode() throws IOException {
		// The first call has a location but WEB_URL is still empty; the second has a server but no
		// location extra. Neither posts, so the list stays an empty JSON array.
		new LocationReceiver().onReceive(app, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, new Location("")));
		serve();
		new LocationReceiver().onReceive(app, new Intent());
		assertEquals("[]", request(MainActivity.FRIENDS_URL, null));
	}

	@Test
	public void signOutFinishes() {
		addAccount();
		final MainActivity activity = start();
		// Sign-out revokes access for the account, shows a toast and finishes the activity once
		// the main looper has run the result.
		shadowOf(activity).clickMenuItem(R.id.disconnect);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("Plus").contains("access revoked for " + ACCOUNT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accessRevokedShowsSignInButton() {
		addAccount();
		final MainActivity activity = start();
		// A revoke from outside shows the sign-in button again and names the account that was
		// signed in.
		activity.onAccessRevoked(null);
		assertEquals(ACCOUNT + " logged out.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, signInButton(activity));
	}
}
