/*
 * Holds one transit stop as a map cluster item and a parcelable value, and works out its distance
 * from the device when it is built. Both the field constructor and the Parcel constructor ask
 * LocationHelper for the current location, so LocationHelper.initialize() must run before any Stop
 * is created or unparceled. writeToParcel packs the fields into a Bundle under string keys, and
 * CREATOR sends unparceling to the Parcel constructor, which reads those keys back.
 */
package com.eltedex.rtpi.model;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.eltedex.rtpi.tools.LocationHelper;

import java.util.ArrayList;

public class Stop implements Parcelable, ClusterItem {

    public String name;
    public int rtpiNumber, identifier, routesCount;
    public int id;
    public final double lat, lng;
    public int distance;
    public float miles;
    public boolean selected;
    public final LatLng position;
    public ArrayList<Integer> colors = new ArrayList<>();

    @Override
    public LatLng getPosition() {
        return position;
    }

    public Stop(int stopId, int rtpiNumber, int identifier, String name, int routesCount, double lat, double lng) {
        this.id = stopId;
        this.rtpiNumber = rtpiNumber;
        this.identifier = identifier;
        this.name = name;
        this.routesCount = routesCount;
        // distanceBetween writes metres into results[0]. The array has three slots so it can also
        // take the start and end bearings, which are not read. The rounded metres become distance,
        // and miles divides by 1609.34 metres per mile, so 3219 m gives about 2.0.
        float[] results = new float[3];
        Location location = LocationHelper.getInstance().getLocation();
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);
        this.distance = Math.round(results[0]);
        this.miles = distance / 1609.34f;
        this.lat = lat;
        this.lng = lng;
        position = new LatLng(lat, lng);
    }

    public Stop(Parcel in) {
        Bundle bundle = in.readBundle();
        id = bundle.getInt("id");
        rtpiNumber = bundle.getInt("rtpiNumber");
        identifier = bundle.getInt("identifier");
        name = bundle.getString("name");
        routesCount = bundle.getInt("routeCount");
        distance = bundle.getInt("distance");
        lat = bundle.getDouble("lat");
        lng = bundle.getDouble("lng");
        position = new LatLng(lat, lng);
        // This replaces the distance read from the bundle with a fresh value from the current
        // location. miles is not stored in the bundle, so it is recomputed here the same way.
        float[] results = new float[3];
        Location location = LocationHelper.getInstance().getLocation();
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);
        this.distance = Math.round(results[0]);
        this.miles = distance / 1609.34f;
        colors = bundle.getIntegerArrayList("colors");
    }

    public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel vout, int flags) {
        // Keys must match the ones read in Stop(Parcel), where routesCount is stored under
        // routeCount. miles and selected are not written.
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putInt("rtpiNumber", rtpiNumber);
        bundle.putInt("identifier", identifier);
        bundle.putString("name", name);
        bundle.putInt("routeCount", routesCount);
        bundle.putFloat("distance", distance);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        bundle.putIntegerArrayList("colors", colors);
        vout.writeBundle(bundle);
    }

    /**
     * Uses id as both the stop id and the identifier, and sets rtpiNumber to 0.
     */
    public Stop(int id, String name, int routesCount, double lat, double lng) {
        this(id, 0, id, name, routesCount, lat, lng);
    }
}
