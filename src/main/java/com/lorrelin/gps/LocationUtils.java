/*
 * Gathers static location and language helpers. Provider checks ask the system LocationManager
 * whether GPS or network location is switched on, and a tips dialog forwards its confirm click to
 * a caller callback. A geocoding reply in JSON is reduced to a country and city pair. The default
 * Locale is mapped to short language codes, as strings or ints, and a chosen code can be saved
 * under "language" in the private "setting" preferences.
 */
package com.lorrelin.gps;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtils {
	public static final String TAG = "LocationUtils";
	public LocationListener mListener;
	public static double lastLat = 0.0d;
	public static double lastLong = 0.0d;

	boolean isLocationChanged = false;
	boolean isLocationLoading = false;

	ArrayList<locationUpdateMethod> actionListGps;
	ArrayList<locationUpdateMethod> actionListNetwork;

	public interface GpsDialogMethod {
		void onGpsDialogButtonClick();
	}

	public interface locationUpdateMethod {
		void doAfterLocationUpdate();
	}

	/**
	 * Reports only whether the GPS provider is enabled in settings, not whether a fix is
	 * available.
	 */
	public static boolean checkGpsStatus(Context con) {
		LocationManager mLocationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean checkNetworkStatus(Context con) {
		LocationManager mLocationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static Dialog locationSourceCheckDialog(final Context con, final GpsDialogMethod gpsDialogMethod) {
		// Builds the dialog from string resources with one blue confirm button; with a null
		// callback the click does nothing here.
		return SystemDialog.getDefaultDialogForm1(con, con.getString(R.string.helpful_tips), con.getString(R.string.noLocationInformation), con.getString(R.string.confirm), R.color.blue, new SystemDialog.SystemDialogMethod() {

			@Override
			public void systemDialogOnClick() {
				if (gpsDialogMethod != null) {
					gpsDialogMethod.onGpsDialogButtonClick();
				}
			}

		}, null, null);

	}

	public static String getTargetLocation(double gpsLong, double gpsLat, String region) {
		return null;
	}

	public static String[] getLocationCountryCity(String LocationInfoString) {
		String regionCountry = null;
		String regionCity = null;

		try {
			// Expects a geocoder reply with a "results" array and reads only the first result's
			// "address_components".
			JSONObject locationAddresses = new JSONObject(LocationInfoString);
			JSONArray resultsArray = locationAddresses.getJSONArray("results");
			JSONObject addressNode = (JSONObject) resultsArray.get(0);
			JSONArray addresses = addressNode.getJSONArray("address_components");
			int addressNodeCounter = 0;
			for (int i = 0; i < addresses.length(); i++) {
				// Matches on the JSON text of the types array, so the first component whose types
				// mention "country" wins, and addressNodeCounter then equals its index.
				if (((JSONObject) addresses.get(i)).getJSONArray("types").toString().contains("country")) {
					regionCountry = ((JSONObject) addresses.get(i)).getString("long_name");
					break;
				}
				addressNodeCounter++;
			}
			// the city is the component just before the country
			regionCity = ((JSONObject) addresses.get(--addressNodeCounter)).getString("long_name");

		} catch (JSONException e) {
			// A missing key or an empty "results" array ends parsing here, keeping whatever was
			// set so far.
			Log.e("LocationUtils", "JSONException");
		}

		// Always two slots, country then city, and either may be null. Example: components [Taipei
		// (locality), Taiwan (country)] stop with the counter at 1, so the city is index 0,
		// Taipei. With no country match the counter reaches the array length, so the city is the
		// last component and the country stays null. With the country first, stepping back to
		// index -1 throws, and the catch leaves the city null.
		String[] countryCity = new String[2];
		countryCity[0] = regionCountry;
		countryCity[1] = regionCity;

		return countryCity;
	}

	public static String getLocaleSetting() {
		Locale locale = Locale.getDefault();

		// Locale.equals needs an exact match of language, country and variant, so zh_HK or zh_SG
		// match none of these and fall through to "1".
		Locale[] localeCh = { Locale.CHINA, Locale.CHINESE, Locale.PRC, Locale.SIMPLIFIED_CHINESE, Locale.TAIWAN, Locale.TRADITIONAL_CHINESE };
		for (int i = 0; i < localeCh.length; i++) {
			if (localeCh[i].equals(locale))
				return Integer.toString(0);
		}
		// Locale.forLanguageTag exists only from API 21; the tag carries the Hant script, which
		// none of the constants above have.
		if (Build.VERSION.SDK_INT >= 21) {
			Locale twLocal = Locale.forLanguageTag("zh-Hant-TW");
			if (twLocal.equals(locale)) {
				return Integer.toString(0);
			}
		}

		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			// Codes are "0" Chinese, "1" everything else and "3" Japanese, and Japanese matches
			// only ja_JP or bare ja exactly.
			return Integer.toString(3);
		}

		return Integer.toString(1);
	}

	public static String getSystemLocale() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// Unlike getLocaleSetting, this compares the language and country fields separately, so
		// zh_HK gives "zh", zh_CN gives "ch", and zh with any other country or none falls through
		// toward "en".
		if ("zh".equals(language)) {
			if ("TW".equals(country) || "HK".equals(country)) {
				return "zh";
			} else if ("CN".equals(country)) {
				return "ch";
			}
		}
		if (Build.VERSION.SDK_INT >= 21) {
			Locale twLocal = Locale.forLanguageTag("zh-Hant-TW");
			if (twLocal.equals(locale)) {
				return "zh";
			}
		}
		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			return "jp";
		}
		return "en";
	}

	public static void setLanguageFilter(Context con, int languageList) {
		// commit writes synchronously before returning, so a read right after sees the new value.
		SharedPreferences sp = con.getSharedPreferences("setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("language", languageList);
		spe.commit();
	}

	public static void setLanguageFilter(Context con, String languageList) {
		// Throws NumberFormatException for non-numeric text; the strings getLocaleSetting returns
		// parse cleanly here.
		setLanguageFilter(con, Integer.parseInt(languageList));
	}

	/*
	 * languageList, 0: Chinese, 1: English, 3: Japanese
	 */
	public static int getCurrentLocale() {
		// Repeats getLocaleSetting's exact-match checks but returns the code as an int.
		Locale locale = Locale.getDefault();

		Locale[] localeCh = { Locale.CHINA, Locale.CHINESE, Locale.PRC, Locale.SIMPLIFIED_CHINESE, Locale.TAIWAN, Locale.TRADITIONAL_CHINESE };
		for (int i = 0; i < localeCh.length; i++) {
			if (localeCh[i].equals(locale))
				return 0;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			Locale twLocal = Locale.forLanguageTag("zh-Hant-TW");
			if (twLocal.equals(locale)) {
				return 0;
			}
		}

		if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
			return 3;
		}
		return 1;
	}
}
