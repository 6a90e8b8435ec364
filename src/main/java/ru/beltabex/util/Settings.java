/*
 * Reads and writes the app's persistent flags and values in one private SharedPreferences file,
 * always reached through the application singleton rather than a caller's context. Each setter
 * opens an editor and commits at once, so the value is on disk when the call returns; each getter
 * supplies its own default when the key is absent. Locations are kept as two float entries and
 * rebuilt into a new Location on every read.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ru.beltabex.app.ChocoApplication;

public class Settings {
    /**
     * File name passed to getSharedPreferences; MODE_PRIVATE keeps the file readable only by this
     * app.
     */
    private static final String CHOCO_SETTINGS = "chocosettings";
    
    /**
     * Renaming any key below leaves the value stored under the old name unread, and its getter
     * then returns its default.
     */
    private static final String PREF_FIRST_LAUNCH = "firstlaunch-0.0";
    private static final String PREF_CONSTANT_DICTIONARY = "const_dictionary";    
    private static final String PREF_PROFILE_DICTIONARY = "profile_dictionary";
    
    private static final String PREF_LAST_GEO_CODING_LATITUDE = "last_geocoding_latitude";
	private static final String PREF_LAST_GEO_CODING_LONGITUDE = "last_geocoding_longitude";
 	private static final String PREF_LAST_LATITUDE = "last_latitude";
	private static final String PREF_LAST_LONGITUDE = "last_longitude";
	
	private static final String PREF_DEEP_LINK_USER_ID = "deep_user_id";
	private static final String PREF_DEEP_LINK_SECRET = "deep_secret";
	private static final String PREF_LAST_USER_LOGIN = "last_user_login";
	private static final String PREF_LAST_USER_LOGIN_2 = "last_user_login_2";
		
	private static final String PREF_APP_VOTE = "app_vote";	
	private static final String PREF_SEND_LOCATION_PERMISSION = "send_location_permission";
	
	/**
	 * Android caches SharedPreferences per file name, so repeated calls return the same instance
	 * rather than reopening the file.
	 */
	private static final SharedPreferences getPreference(final Context context) {
    	return context.getSharedPreferences(CHOCO_SETTINGS, Context.MODE_PRIVATE);
    }
	
	/**
	 * Defaults to true, so location sending counts as enabled until false has been saved.
	 */
	public static boolean getSendUserLocationPermissionIsEnabled() {
		return getPreference(ChocoApplication.getInstance()).getBoolean(PREF_SEND_LOCATION_PERMISSION, true);
	}
	
	public static void setSendUserLocationPermissionIsEnabled(boolean value) {
		getPreference(ChocoApplication.getInstance()).edit().putBoolean(PREF_SEND_LOCATION_PERMISSION, value).commit();
	}		
	
	/**
	 * Static synchronized methods lock on Settings.class, so the dictionary, first-launch and
	 * location accessors exclude each other; the unsynchronized accessors do not take that lock.
	 * Returns null until a dictionary has been stored.
	 */
	public static final synchronized String getConstDictionary() {
		return getPreference(ChocoApplication.getInstance()).getString(PREF_CONSTANT_DICTIONARY, null);
	}

	public static final synchronized void putConstDictionary(String constDictionary) {
		getPreference(ChocoApplication.getInstance()).edit().putString(PREF_CONSTANT_DICTIONARY, constDictionary).commit();
	}
	
	public static final synchronized String getProfileDictionary() {
		return getPreference(ChocoApplication.getInstance()).getString(PREF_PROFILE_DICTIONARY, null);
	}
	
	public static final synchronized void putProfileDictionary(String profileDictionary) {
		getPreference(ChocoApplication.getInstance()).edit().putString(PREF_PROFILE_DICTIONARY, profileDictionary).commit();
	}	
	
	/**
	 * The primitive read is boxed, so the result is never null; it stays true until
	 * setFirstLaunch(false) is committed.
	 */
	public static final synchronized Boolean isFirstLaunch() {
		return getPreference(ChocoApplication.getInstance()).getBoolean(PREF_FIRST_LAUNCH, true);
	}

	public static final synchronized void setFirstLaunch(boolean isFirstLaunch) {
		getPreference(ChocoApplication.getInstance()).edit().putBoolean(PREF_FIRST_LAUNCH, isFirstLaunch).commit();
	}
		
	/**
	 * Both coordinates are narrowed from double to float, so a later read returns float-rounded
	 * values; each one is committed in its own edit.
	 */
	public static final synchronized void setLastGeoCeodingLocation(Location location) {
		getPreference(ChocoApplication.getInstance()).edit().putFloat(PREF_LAST_GEO_CODING_LATITUDE, (float) location.getLatitude()).commit();
		getPreference(ChocoApplication.getInstance()).edit().putFloat(PREF_LAST_GEO_CODING_LONGITUDE, (float) location.getLongitude()).commit();
	}
	
	/**
	 * Returns a new Location with provider "last_geo" on every call. When nothing was saved, both
	 * coordinates read as 0.
	 */
	public static final synchronized Location getLastGeoCeodingLocation() {

		Location returnLocation = new Location("last_geo");
		returnLocation.setLatitude(getPreference(ChocoApplication.getInstance()).getFloat(PREF_LAST_GEO_CODING_LATITUDE, 0));
		returnLocation.setLongitude(getPreference(ChocoApplication.getInstance()).getFloat(PREF_LAST_GEO_CODING_LONGITUDE, 0));
		return returnLocation;
	}	
	
	/**
	 * A null location is ignored, and the previously stored coordinates remain.
	 */
	public static final synchronized void setLastLocation(Location location) {
		if (location != null) {
			getPreference(ChocoApplication.getInstance()).edit().putFloat(PREF_LAST_LATITUDE, (float) location.getLatitude()).commit();
			getPreference(ChocoApplication.getInstance()).edit().putFloat(PREF_LAST_LONGITUDE, (float) location.getLongitude()).commit();
		}
	}
	
	/**
	 * Same scheme as getLastGeoCeodingLocation, but for the keys written by setLastLocation and
	 * with provider "last_loc".
	 */
	public static final synchronized Location getLastLocation() {

		Location returnLocation = new Location("last_loc");
		returnLocation.setLatitude(getPreference(ChocoApplication.getInstance()).getFloat(PREF_LAST_LATITUDE, 0));
		returnLocation.setLongitude(getPreference(ChocoApplication.getInstance()).getFloat(PREF_LAST_LONGITUDE, 0));
		return returnLocation;
	}	

	/**
	 * Returns null when nothing is stored; passing null to the setter removes the key.
	 */
	public static String getDeepLinkUserId() {
		return getPreference(ChocoApplication.getInstance()).getString(PREF_DEEP_LINK_USER_ID, null);
	}
	
	public static void setDeepLinkUserId(String value) {
		getPreference(ChocoApplication.getInstance()).edit().putString(PREF_DEEP_LINK_USER_ID, value).commit();
	}
	
	public static String getDeepLinkSecret() {
		return getPreference(ChocoApplication.getInstance()).getString(PREF_DEEP_LINK_SECRET, null);
	}	

	public static void setDeepLinkSecret(String value) {
		getPreference(ChocoApplication.getInstance()).edit().putString(PREF_DEEP_LINK_SECRET, value).commit();
	}	
	
	/**
	 * Defaults to an empty string rather than null, unlike the deep-link getters.
	 */
	public static String getLastUserLogin() {
		return getPreference(ChocoApplication.getInstance()).getString(PREF_LAST_USER_LOGIN, "");
	}

	public static void setLastUserLogin(String userLogin) {
		getPreference(ChocoApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN, userLogin).commit();
	}	

	/**
	 * Uses its own key, so it is stored and read independently of getLastUserLogin.
	 */
	public static String getLastUserLogin2() {
		return getPreference(ChocoApplication.getInstance()).getString(PREF_LAST_USER_LOGIN_2, "");
	}	

	public static void setLastUserLogin2(String userLogin) {
		getPreference(ChocoApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN_2, userLogin).commit();
	}	
}
