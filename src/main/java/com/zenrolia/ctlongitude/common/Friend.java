/*
 * Holds one friend's id, name, last position, time, address and avatar, and converts it to and
 * from an Android Bundle and a JSON object that use the same key names. The Bundle form carries
 * only id, name, coordinates and avatar, while JSON reading also accepts a timestamp in seconds.
 * The formatting methods turn the timestamp and a geocoded address into display text, and toString
 * combines them.
 */
package com.zenrolia.ctlongitude.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a friend object
 */
public class Friend {
    public String userid; // the userid
    public String name; // the name as String
    public Location location; // the last location
    public Address address;
    public Date timestamp; // the last timestamp
    public Object marker; // the marker displayed for this friend
    public View view;
    public Uri imageuri;

    /**
     * Keys shared by the Bundle and JSON forms, so a friend written by toBundle reads back through
     * the Bundle constructor under the same names.
     */
    private static final String USERID = "userid", NAME = "name", LAT = "lat", LON = "lng",
                                AVATAR = "avatar";

    public Friend() {}

    /**
     * Bundle.getDouble returns 0.0 for a missing key, so the location is always created here even
     * without coordinates. Timestamp and address stay unset.
     */
    public Friend(Bundle bundle) {
        userid = bundle.getString(Friend.USERID);
        name = bundle.getString(Friend.NAME);
        location = new Location("ctLongitude");
        location.setLatitude(bundle.getDouble(Friend.LAT));
        location.setLongitude(bundle.getDouble(Friend.LON));
        if (bundle.getString(Friend.AVATAR) != null) {
            imageuri = Uri.parse(bundle.getString(Friend.AVATAR));
        }
    }

    /**
     * Needs a non-null location. An absent avatar is left out rather than stored as null.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(Friend.USERID, userid);
        b.putString(Friend.NAME, name);
        b.putDouble(Friend.LAT, location.getLatitude());
        b.putDouble(Friend.LON, location.getLongitude());
        if (imageuri != null) {
            b.putString(Friend.AVATAR, imageuri.toString());
        }
        return b;
    }

    /**
     * Id, name, lat and lng are required, and a missing one throws JSONException. Timestamp and
     * avatar are optional and keep their previous values when absent.
     */
    public void setFromJSON(JSONObject friendobj) throws JSONException {
        userid = friendobj.getString(Friend.USERID);
        name = friendobj.getString(Friend.NAME);
        location = new Location("ctLongitude");
        location.setLatitude(friendobj.getDouble(Friend.LAT));
        location.setLongitude(friendobj.getDouble(Friend.LON));

        if (friendobj.has("timestamp")) {
            // The value is in seconds, and multiplying by 1000L in long arithmetic gives
            // milliseconds, so 1500 becomes 1,500,000 ms.
            timestamp = new Date(friendobj.getInt("timestamp") * 1000L);
        }
        if (friendobj.has(Friend.AVATAR)) {
            imageuri = Uri.parse(friendobj.getString(Friend.AVATAR));
        }
    }

    public JSONObject toJSON() {
        JSONObject friendobj = new JSONObject();
        try {
            friendobj.put(Friend.USERID, userid);
            friendobj.put(Friend.NAME, name);
            friendobj.put(Friend.LAT, location.getLatitude());
            friendobj.put(Friend.LON, location.getLongitude());
            if (imageuri != null) {
                friendobj.put(Friend.AVATAR, imageuri);
            }
        } catch (JSONException e) {
            // The error is only logged, so callers may get a partly filled object.
            Log.e(getClass().getSimpleName(), "Cannot serialize friend to json", e);
        }
        return friendobj;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("Friend");

        // Each part is added only when set, so a bare Friend prints just "Friend". The address is
        // shown in full because no home address is passed.
        if (name != null) {
            str.append(" "+name);
        }

        if (timestamp != null) {
            str.append(" "+getFormattedDate());
        }
        if (address != null) {
            str.append(" "+getFormattedAddress(null));
        }
        return str.toString();
    }

    /**
     * Needs a non-null timestamp. It is compared against today with hour, minute and second
     * zeroed: a time from today shows as a short time, and anything earlier shows as a date.
     */
    public String getFormattedDate() {
        String s;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        if (timestamp.after(cal.getTime())) {
            DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            s = sdf.format(timestamp.getTime());
        }
        else {
            DateFormat sdf = SimpleDateFormat.getDateInstance();
            s = sdf.format(timestamp.getTime());
        }
        return s;
    }

    /**
     * Needs a non-null address. Shows only what differs from homeAddress: the same country and
     * town give just the street, the same country but another town gives street and town, and
     * another country gives town and country.
     */
    public String getFormattedAddress(Address homeAddress) {
        String town = address.getLocality();
        String street = address.getThoroughfare();
        String country = address.getCountryName();

        if (address.getSubThoroughfare() != null && street != null) {
            street += " " + address.getSubThoroughfare();
        }
        StringBuffer buf = new StringBuffer();
        if (homeAddress != null) {
            if (country != null && homeAddress.getCountryName() != null && country.equals(
                    homeAddress.getCountryName()
            )) {
                if (town != null && homeAddress.getLocality() != null && town.equals(
                        homeAddress.getLocality()
                )) {
                    if (street != null) {
                        buf.append(street);
                    }
                }
                else {
                    if (street != null) {
                        buf.append(street + "\n");
                    }
                    if (town != null) {
                        buf.append(town);
                    }
                }
            }
            else {
                if (town != null) {
                    buf.append(town + "\n");
                }
                if (country != null) {
                    buf.append(country);
                }
            }
        }
        // Also reached when homeAddress is set but every chosen field was null. The address lines
        // are then joined with newlines, and an address with no lines (max index -1) yields an
        // empty string.
        if (buf.length() == 0) { // homeAddress == null or buf not set yet
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (buf.length() != 0) {
                    buf.append("\n");
                }
                buf.append(address.getAddressLine(i));
            }
        }

        return buf.toString();
    }

    /**
     * Only data: URIs are decoded, from the text after the base64 marker. Other schemes are logged
     * and, like a missing URI, return null.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (imageuri != null) {
            if (imageuri.getScheme().equals("data")) {
                int ind = imageuri.toString().indexOf("base64,") + "base64,".length();
                byte[] data = Base64.decode(imageuri.toString().substring(ind), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            else {
                Log.e(getClass().getSimpleName(), "Unsupported image uri " + imageuri);
            }
        }
        return bitmap;
    }
}
