package com.zenrolia.ctlongitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String ACCOUNT = "ann@example.com";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
	}

	static void addAccount(Context context) {
		shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	static MainActivity start() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The options menu as the action bar would build it. */
	static Menu menu(MainActivity activity) {
		final Menu menu = new PopupMenu(activity, activity.findViewById(R.id.sign_in_button)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static String logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	static boolean updatesRequested(Context context) {
		return !shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdatePendingIntents().isEmpty();
	}

	private int signInButton(Activity activity) {
		return activity.findViewById(R.id.sign_in_button).getVisibility();
	}

	@Test
	public void startShowsMapSignInButtonAndMenu() {
		final MainActivity activity = start();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);
		assertEquals(View.VISIBLE, signInButton(activity));

		final Menu menu = menu(activity);
		for (int id : new int[] {R.id.refresh, R.id.openInWeb, R.id.disconnect}) {
			assertTrue(menu.findItem(id).isVisible());
		}
		assertTrue(menu.findItem(R.id.sendLocationUpdates).isChecked());
		assertEquals(0, menu.findItem(R.id.friendsSubMenu).getSubMenu().size());
	}

	@Test
	public void withoutPlayServicesToastAndNoConnection() {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		addAccount(app);
		start();
		assertEquals("This app requires an Android device with Google Play services", ShadowToast.getTextOfLatestToast());
		assertEquals("", MainActivity.getAccountName(app));
	}

	@Test
	public void signInThroughAddAccountScreen() {
		final MainActivity activity = start();
		activity.findViewById(R.id.sign_in_button).performClick();
		final ShadowActivity.IntentForResult addAccount = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());

		addAccount(app);
		shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowToast.showedToast(ACCOUNT + " is connected."));
		assertEquals(View.GONE, signInButton(activity));
		assertEquals(ACCOUNT, MainActivity.getAccountName(app));
		assertEquals(ACCOUNT, MainActivity.getAccountUserId(app));
		assertTrue(logs("GoogleMap").contains("marker 'heise Verlag"));
		assertTrue(updatesRequested(app));
	}

	@Test
	public void demoFriendsOnMapInMenuAndOnWearable() {
		addAccount(app);
		final MainActivity activity = start();
		assertEquals("No server specified, using demo data.", ShadowToast.getTextOfLatestToast());

		final String map = logs("GoogleMap");
		assertTrue(map, map.matches("(?s).*marker 'heise Verlag \\(.+\\)' '[^']*' at lat/lng: \\(52.3805309,9.7917268\\).*"));
		assertTrue(map, map.matches("(?s).*marker 'Google \\(.+\\)' '[^']*' at lat/lng: \\(37.4220367,-122.0840278\\).*"));
		assertTrue(map, map.contains("camera to fit LatLngBounds{southwest=lat/lng: (37.4220367,-122.0840278), "
				+ "northeast=lat/lng: (52.3805309,9.7917268)}"));

		final SubMenu friends = menu(activity).findItem(R.id.friendsSubMenu).getSubMenu();
		assertEquals(2, friends.size());
		assertEquals("heise Verlag", friends.getItem(0).getTitle());
		assertEquals("Google", friends.getItem(1).getTitle());

		final String wearable = logs("DataApi");
		assertTrue(wearable, wearable.matches("(?s)put /friend/heise .*name=heise Verlag.*avatar=data:image/png;base64,.*"));
		assertTrue(wearable, wearable.contains("put /friend/google "));
	}

	@Test
	public void pickedFriendIsCentredWithInfoWindow() {
		addAccount(app);
		final MainActivity activity = start();
		shadowOf(activity).clickMenuItem(menu(activity).findItem(R.id.friendsSubMenu).getSubMenu().getItem(1).getItemId());
		final String map = logs("GoogleMap");
		assertTrue(map, map.contains("camera to lat/lng: (37.4220367,-122.0840278) zoom 15.0"));
		assertTrue(map, map.contains("info window 'Google ("));
	}

	@Test
	public void sendLocationUpdatesToggles() {
		addAccount(app);
		final MainActivity activity = start();
		assertTrue(updatesRequested(app));

		shadowOf(activity).clickMenuItem(R.id.sendLocationUpdates);
		assertFalse(menu(activity).findItem(R.id.sendLocationUpdates).isChecked());
		assertFalse(updatesRequested(app));

		shadowOf(activity).clickMenuItem(R.id.sendLocationUpdates);
		assertTrue(menu(activity).findItem(R.id.sendLocationUpdates).isChecked());
		assertTrue(updatesRequested(app));
	}

	@Test
	public void signOutFinishes() {
		addAccount(app);
		final MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.disconnect);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("Plus").contains("access revoked for " + ACCOUNT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accessRevokedShowsSignInButton() {
		addAccount(app);
		final MainActivity activity = start();
		activity.onAccessRevoked(null);
		assertEquals(ACCOUNT + " logged out.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, signInButton(activity));
	}
}
