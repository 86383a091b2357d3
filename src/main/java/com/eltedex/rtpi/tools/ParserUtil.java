/*
 * Converts arrays and objects from the server's JSON responses into the app's model lists: stops,
 * route patterns, waypoint lines, vehicles, arrivals, alerts, announcements and settings. The
 * array parsers walk their input by index and build models from its elements, and parseStop and
 * parsePattern are shared by the stop, alert and route parsers. Unless a default is given, missing
 * fields fall back to org.json's opt defaults: 0, empty string, NaN or false. The only shared
 * state is one date format, used for vehicle timestamps.
 */
package com.eltedex.rtpi.tools;

import com.eltedex.rtpi.model.Alert;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.Arrival;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.SettingsItem;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserUtil {
	
	/**
	 * Reads a local timestamp with no zone or fraction, in the device's default time zone. All
	 * parseVehicles calls share this one instance.
	 */
	private static final SimpleDateFormat LAST_UPDATED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
	
	public static ArrayList<Stop> parseStops(JSONArray array) {
		ArrayList<Stop> stops = new ArrayList<Stop>(array.length());
		for (int i = 0; i < array.length(); i++) {
			stops.add(parseStop(array.optJSONObject(i)));
		}
		return stops;
	}

	public static ArrayList<Pattern> parseRoutes(JSONArray array) {
		// Service id 0 is used when the caller has none.
		return parseRoutes(array, 0);
	}
	
	public static ArrayList<Pattern> parseRoutes(JSONArray array, int serviceId) {
		ArrayList<Pattern> patterns = new ArrayList<Pattern>(array.length());
		for (int i = 0; i < array.length(); i++) {
			// Every pattern in the result is tagged with the same serviceId.
			patterns.add(parsePattern(serviceId, array.optJSONObject(i)));
		}
		return patterns;
	}

	public static ArrayList<String> parseWaypoints(JSONArray array) {
		ArrayList<String> waypoints = new ArrayList<String>(array.length());
		JSONObject obj;
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			// Only the "line" string of each waypoint object is kept, and a missing field adds an
			// empty string.
			waypoints.add(obj.optString("line"));
		}
		return waypoints;
	}

	public static ArrayList<Vehicle> parseVehicles(JSONArray array, int routeId) {
		JSONObject obj;
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>(array.length());
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			// Null elements are skipped, so the result can be shorter than the input.
			if (obj != null) {
				try {
					// A missing key and a JSON null both read as the text "null" here, which maps
					// to timestamp 0 below. Any other text is parsed to epoch milliseconds.
					String lastUpdated = obj.optString("lastUpdated", "null");
					vehicles.add(new Vehicle(obj.optInt("id"), routeId,
							obj.optString("name"),
							(float) obj.optDouble("passengerLoad"),
							obj.optInt("capacity"),
							obj.optDouble("lat"),
							obj.optDouble("lon"),
							(lastUpdated.equals("null") ? 0 : LAST_UPDATED_FORMAT.parse(lastUpdated).getTime())
							));
				} catch (ParseException e) {
					// A timestamp the format cannot parse drops only that vehicle, and the loop
					// carries on with the next element.
					e.printStackTrace();
				}
			}
		}
		return vehicles;
	}

	public static ArrayList<Arrival> parseArrivals(JSONArray array) {
		ArrayList<Arrival> arrivals = new ArrayList<>();
		
		JSONObject obj;
		JSONObject vehicle;
		JSONObject route;
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			vehicle = obj.optJSONObject("vehicle"); 
			route = obj.optJSONObject("pattern");
			// Arrivals that lack either a vehicle or a pattern object are skipped.
			if (vehicle != null && route != null) {
				// The pattern id doubles as the vehicle's route id, capacity is read from the
				// arrival object rather than the vehicle, and position and update time are zeroed.
				// The pattern gets service id 0, color 0 and no schedule link, but keeps the
				// direction that parsePattern leaves empty.
				arrivals.add(new Arrival(
						new Vehicle(
								vehicle.optInt("id"),
								route.optInt("id"),
								vehicle.optString("name"),
								(float) vehicle.optDouble("passengerLoad"),
								obj.optInt("capacity"),
								0.0d,
								0.0d,
								0),
						new Pattern(
								0,
								route.optInt("id"), 
								route.optString("name"),
								route.optString("direction"),
								0,
								"",
								null),
						obj.optInt("secondsToArrival"),
						obj.optBoolean("schedulePrediction"))
				);
			}
		}
		return arrivals;
	}

	public static ArrayList<Alert> parseAlerts(JSONArray array) {
		ArrayList<Alert> alerts = new ArrayList<>();
		
		JSONObject obj;
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			// The stop and route objects go straight to parseStop and parsePattern, and the route
			// is parsed with service id 0.
			alerts.add(new Alert(
				obj.optInt("id"),
				parseStop(obj.optJSONObject("stop")),
				parsePattern(0, obj.optJSONObject("route")),
				obj.optString("time"),
				obj.optString("days")
			));
		}
		
		return alerts;
	}

	public static Stop parseStop(JSONObject object) {
		boolean isUnique = Configuration.getInstance().getRtpiNumbersAreUniqueToStop();
		// The configuration decides which number becomes the identifier. Example:
		// {"id":12,"rtpiNumber":345} gives identifier 345 when RTPI numbers are unique to stops
		// and 12 otherwise; with uniqueness on but no rtpiNumber, the fallback id 12 is used.
		Stop stop = new Stop(
				object.optInt("id"),
				object.optInt("rtpiNumber"),
				(isUnique ? object.optInt("rtpiNumber", object.optInt("id")) : object.optInt("id")),
				object.optString("name"),
				object.optInt("routesCount"),
				object.optDouble("lat"),
				object.optDouble("lon")
				);
		return stop;
	}

	public static Pattern parsePattern(int serviceId, JSONObject object) {
		// Direction is always empty here. A color such as "#FF8800" loses its hash and is read as
		// hex, giving 16746496, while an absent or null color gives 0. scheduleLink stays null
		// when it is absent or JSON null.
		Pattern pattern = new Pattern(
				serviceId,
				object.optInt("id"),
				object.optString("name"),
				"",
				(object.has("color") && !object.isNull("color")) ? Integer.parseInt(object.optString("color").replace("#", ""), 16) : 0,
				object.optString("shortName"),
				(object.isNull("scheduleLink") ? null : object.optString("scheduleLink"))
				);
		return pattern;
	}

	public static ArrayList<Announcement> parseAnnouncements(JSONArray array) {
		ArrayList<Announcement> announcements = new ArrayList<>(array.length());
		
		JSONObject obj;
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			
			announcements.add(new Announcement(
				obj.optLong("id"),
				obj.optString("linkTitle"),
				obj.optString("text"),
				obj.optBoolean("deleted", false),
				obj.optBoolean("readed", false)
			));
		}
		
		return announcements;
	}

	public static ArrayList<SettingsItem> parseSettings(JSONArray array) {
		ArrayList<SettingsItem> results = new ArrayList<>();
		
		JSONObject obj;
		JSONArray items;
		JSONObject item;
		for (int i = 0; i < array.length(); i++) {
			obj = array.optJSONObject(i);
			// The result is flat: each group adds a header item with its id and title and no link
			// or email, followed by its entries, which carry a null id.
			results.add(new SettingsItem(obj.optString("id"), obj.optString("title"), null, null));
			items = obj.optJSONArray("items");
			for (int k = 0; k < items.length(); k++) {
				item = items.optJSONObject(k);
				// Link and email stay null, not empty, when an entry lacks them.
				results.add(new SettingsItem(null, item.optString("title"), item.optString("link", null), item.optString("email", null)));
			}
		}
		
		return results;
	}
	
}
