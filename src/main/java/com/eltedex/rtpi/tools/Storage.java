/*
 * Wraps the app's private SharedPreferences, named after the package, in a singleton that
 * initiate() creates from the application context; getInstance returns null until then. Typed
 * getters return fixed defaults for missing keys, and every write is committed synchronously.
 * Favorite stops live as a JSON array string under "favorite_stops" and are mirrored in
 * ModelStorage's mFavoriteStops list. Adding and removing a favorite updates both copies and then
 * forces an update of FAVORITE_STOPS subscribers.
 */
package com.eltedex.rtpi.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.eltedex.rtpi.DaoApplication;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.model.Stop;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class Storage {
	private SharedPreferences mPrefs;
	private Context mContext;
	private static Storage mInstance;

	public static final String ROW_HEIGHT_KEY = "route_arrivals_row_height";
	public static final String SCREEN_HEIGHT = "screen_height";
	public static final String CAN_PUSH_ALERTS = "allow_push";
	public static final String APP_VERSION = "gcm_version";
	public static final String USER_ID = "uid";
	public static final String GCM_ID = "gcm_id";

	private Storage(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void initiate() {
		mInstance = new Storage(DaoApplication.getAppContext());
	}

	public static Storage getInstance() {
		return mInstance;
	}

	public int getInt(String key) {
		// Missing keys read as -1, so a stored -1 can only be told from absence through contains.
		return mPrefs.getInt(key, -1);
	}

	public boolean getBoolean(String key) {
		return mPrefs.getBoolean(key, false);
	}

	public double getDouble(String key) {
		// Doubles are kept as their raw 64-bit pattern in a long, so 1.5 is stored as
		// 4609434218613702656. A missing key gives bits 0, which reads as 0.0.
		return Double.longBitsToDouble(mPrefs.getLong(key, 0));
	}

	public boolean contains(String key) {
		return mPrefs.contains(key);
	}

	public void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void putDouble(String key, double value) {
		mPrefs.edit().putLong(key, Double.doubleToLongBits(value)).commit();
	}

	public Context getContext() {
		return mContext;
	}

	public String getString(String key) {
		return mPrefs.getString(key, "");
	}

	public void putString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public void addFavoriteStop(Stop stop) {
		try {
			ModelStorage model = ModelStorage.getInstance();
			// Loading the cache first means the new stop is appended to the full saved list
			// instead of starting a list that holds only this stop.
			if (model.mFavoriteStops == null) {
				model.mFavoriteStops = getFavoriteStops();
			}
			// The cache gets a new Stop built from the id, numbers, name, route count and
			// position. There is no duplicate check, so adding a stop twice stores it twice.
			model.mFavoriteStops.add(new Stop(stop.id, stop.rtpiNumber, stop.identifier, stop.name, stop.routesCount, stop.lat, stop.lng));
			
			JSONObject obj = new JSONObject();
			obj.put("id", stop.id);
			obj.putOpt("name", stop.name);
			obj.putOpt("lat", stop.lat);
			obj.putOpt("lon", stop.lng);
			// Distance and identifier are saved too, but on reload parseStop ignores distance and
			// recomputes the identifier from the configuration.
			obj.put("distance", stop.distance);
			obj.put("routesCount", stop.routesCount);
			obj.put("rtpiNumber", stop.rtpiNumber);
			obj.put("identifier", stop.identifier);
			
			JSONArray favoriteStops;
			// Stops already stored are kept, and the new object is appended to them.
			if (mPrefs.contains("favorite_stops")) {
				favoriteStops = new JSONArray(mPrefs.getString("favorite_stops", ""));
			} else {
				favoriteStops = new JSONArray();
			}
			favoriteStops.put(obj);
			mPrefs.edit().putString("favorite_stops", favoriteStops.toString()).commit();
			SubscribeController.getInstance().forceUpdate(SubscribeType.FAVORITE_STOPS);

		} catch (Exception e) {
			// Any failure is only printed and is not rethrown to the caller.
			e.printStackTrace();
		}
	}

	public void removeFavoriteStop(int stopId) {
		ModelStorage model = ModelStorage.getInstance();
		if (model.mFavoriteStops != null) {
			// Removing at i shifts later entries left, so i and the bound both step back and that
			// slot is checked again. Every entry with the id is removed.
			for (int i = 0, to = model.mFavoriteStops.size(); i < to; i++) {
				if (model.mFavoriteStops.get(i).id == stopId) {
					model.mFavoriteStops.remove(i);
					i--;
					to--;
				}
			}
		}
		if (mPrefs.contains("favorite_stops")) {
			try {
				JSONArray arr = new JSONArray(mPrefs.getString("favorite_stops", ""));
				// The stored array is rebuilt from the entries whose id differs.
				JSONArray remainingStops = new JSONArray();
				for (int i = 0; i < arr.length(); i++) {
					if (stopId != arr.optJSONObject(i).getInt("id")) {
						remainingStops.put(arr.get(i));
					}
				}
				mPrefs.edit().putString("favorite_stops", remainingStops.toString()).commit();
				// Subscribers are notified only when the preference existed and parsed.
				SubscribeController.getInstance().forceUpdate(SubscribeType.FAVORITE_STOPS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<Stop> getFavoriteStops() {
		ModelStorage model = ModelStorage.getInstance();
		if (model.mFavoriteStops != null) {
			// The cached list itself is returned, so any change a caller makes also changes the
			// cache.
			return model.mFavoriteStops;
		}
		
		if (mPrefs.contains("favorite_stops")) {
			try {
				// Parsed stops are cached for later calls.
				return model.mFavoriteStops = ParserUtil.parseStops(new JSONArray(mPrefs.getString("favorite_stops", "")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A missing or unparsable preference gives a new empty list that is not cached, so the
		// next call reads the preference again.
		return new ArrayList<>(0);
	}
	
	public boolean isStopFavorite(int id) {
		ModelStorage model = ModelStorage.getInstance();
		if (model.mFavoriteStops != null) {
			ArrayList<Stop> favoriteStops = model.mFavoriteStops;
			for (int i = 0, to = favoriteStops.size(); i < to; i++) {
				if (favoriteStops.get(i).id == id) {
					return true;
				}
			}
		}
		
		// A miss in the cache still falls back to scanning the stored JSON.
		if (mPrefs.contains("favorite_stops")) {
			try {
				JSONArray arr = new JSONArray(mPrefs.getString("favorite_stops", ""));
				for (int i = 0; i < arr.length(); i++) {
					if (id == arr.optJSONObject(i).getInt("id")) {
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
}
