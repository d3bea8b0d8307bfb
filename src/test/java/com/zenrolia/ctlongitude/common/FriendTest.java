/*
 * Robolectric tests of Friend's Bundle and JSON forms and of its display helpers. Each test builds
 * a fresh sample with friend(), and round trips are compared as JSON text from json() rather than
 * field by field. The remaining tests pin down how getFormattedDate chooses between time and date,
 * how getFormattedAddress leaves out what a friend's address shares with the home address, and
 * that getBitmap decodes only data URIs.
 */
package com.zenrolia.ctlongitude.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	private static Friend friend() {
		final Friend friend = new Friend();
		friend.userid = "42";
		friend.name = "Bob";
		friend.location = new Location("");
		friend.location.setLatitude(52.5);
		friend.location.setLongitude(13.25);
		// A short data URI is enough here because only the text is serialised, never decoded.
		friend.imageuri = Uri.parse("data:image/png;base64,AAAA");
		return friend;
	}

	private static Address address(String country, String town, String street) {
		final Address address = new Address(Locale.GERMANY);
		address.setCountryName(country);
		address.setLocality(town);
		address.setThoroughfare(street);
		return address;
	}

	/** The JSON form, which holds every field that the Bundle form holds. */
	private static String json(Friend friend) {
		return friend.toJSON().toString();
	}

	@Test
	public void bundleFormReadsBackWhatItWrote() {
		assertEquals(json(friend()), json(new Friend(friend().toBundle())));

		final Friend noAvatar = friend();
		noAvatar.imageuri = null;
		final Bundle bundle = noAvatar.toBundle();
		// A missing avatar writes no key at all, rather than a null entry, and reads back as null.
		assertFalse(bundle.containsKey("avatar"));
		assertNull(new Friend(bundle).imageuri);
	}

	@Test
	public void jsonFormReadsBackAndKeepsOptionalValues() throws JSONException {
		final Friend read = new Friend();
		read.setFromJSON(new JSONObject(json(friend())));
		assertEquals(json(friend()), json(read));

		// The next JSON has no timestamp or avatar key, so setFromJSON must leave both values from
		// before untouched.
		read.timestamp = new Date(5000);
		read.setFromJSON(new JSONObject("{userid:'7', name:'Cid', lat:1, lng:2}"));
		assertEquals(new Date(5000), read.timestamp);
		assertEquals(friend().imageuri, read.imageuri);

		read.setFromJSON(new JSONObject("{userid:'7', name:'Cid', lat:1, lng:2, timestamp:1500}"));
		// The JSON timestamp is in seconds: 1500 becomes Date(1500000) in milliseconds.
		assertEquals(new Date(1500000), read.timestamp);

		try {
			// lat is required, so leaving it out must throw.
			read.setFromJSON(new JSONObject("{userid:'7', name:'Cid', lng:2}"));
			fail("lat is required");
		}
		catch (JSONException expected) {
		}
	}

	@Test
	public void formattedDateShowsTimeForTodayAndDateBefore() {
		final Friend friend = friend();
		friend.timestamp = new Date();
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(friend.timestamp), friend.getFormattedDate());
		// Two days back (2 * 24 * 3600 * 1000 = 172800000 ms) is never today, so the date form is
		// expected.
		friend.timestamp = new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		assertEquals(DateFormat.getDateInstance().format(friend.timestamp), friend.getFormattedDate());
	}

	@Test
	public void formattedAddressShowsWhatDiffersFromHome() {
		final Friend friend = friend();
		friend.address = address("Deutschland", "Hannover", "Karl-Wiechert-Allee");
		friend.address.setSubThoroughfare("10");
		// Same country and town as home gives only street and number; another town adds the town;
		// another country gives town and country but no street.
		assertEquals("Karl-Wiechert-Allee 10", friend.getFormattedAddress(address("Deutschland", "Hannover", "Markt")));
		assertEquals("Karl-Wiechert-Allee 10\nHannover", friend.getFormattedAddress(address("Deutschland", "Berlin", null)));
		assertEquals("Hannover\nDeutschland", friend.getFormattedAddress(address("USA", "Hannover", null)));

		// Once address lines are set they are joined with newlines as they stand, and a null home
		// address is accepted.
		friend.address.setAddressLine(0, "Karl-Wiechert-Allee 10");
		friend.address.setAddressLine(1, "30625 Hannover");
		assertEquals("Karl-Wiechert-Allee 10\n30625 Hannover", friend.getFormattedAddress(null));
	}

	@Test
	public void toStringJoinsTheSetParts() {
		// A friend with nothing set prints only the word Friend.
		assertEquals("Friend", new Friend().toString());
		final Friend friend = friend();
		friend.timestamp = new Date();
		friend.address = address("Deutschland", "Hannover", null);
		friend.address.setAddressLine(0, "Hannover");
		// Name, formatted date and address text follow one another, separated by single spaces.
		assertEquals("Friend Bob " + friend.getFormattedDate() + " Hannover", friend.toString());
	}

	@Test
	public void bitmapFromDataUriOnly() {
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 8 by 6 JPEG sits behind an image/png type, so the declared type need not match the
		// bytes for decoding to work.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		final Friend friend = friend();
		friend.imageuri = Uri.parse("data:image/png;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
		final Bitmap bitmap = friend.getBitmap();
		assertNotNull(bitmap);
		assertEquals(8, bitmap.getWidth());

		// An http URI gives null: nothing is downloaded.
		friend.imageuri = Uri.parse("http://example.com/bob.jpg");
		assertNull(friend.getBitmap());
	}
}
