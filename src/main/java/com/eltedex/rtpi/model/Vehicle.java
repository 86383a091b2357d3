/*
 * Holds one vehicle's position, passenger load, capacity, route and last change time, and passes
 * it between Android components as a Parcelable. writeToParcel packs every field into a Bundle
 * under a string key. The Parcel constructor, reached through CREATOR, reads the same keys back,
 * so a field added on one side must be added on the other with the same key and type.
 */
package com.eltedex.rtpi.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Vehicle implements Parcelable {

    public String name;
    public int id;
    public double lat, lng;
    public float passengerLoad;
    public int capacity;
    public int routeId;
    public long lastChangeTime;

    public Vehicle(int id, int routeId, String name, float passengerLoad, int capacity, double lat, double lng, long lastChangeTime) {
        this.id = id;
        this.name = name;
        this.passengerLoad = passengerLoad;
        this.capacity = capacity;
        this.lat = lat;
        this.lng = lng;
        this.routeId = routeId;
        this.lastChangeTime = lastChangeTime;
    }

    /**
     * Reads the bundle that writeToParcel wrote. A missing key falls back to the Bundle default of
     * 0, 0.0 or null.
     */
    public Vehicle(Parcel in) {
        Bundle bundle = in.readBundle();
        id = bundle.getInt("id");
        name = bundle.getString("name");
        passengerLoad = bundle.getFloat("passengerLoad");
        capacity = bundle.getInt("capacity");
        lat = bundle.getDouble("lat");
        lng = bundle.getDouble("lng");
        routeId = bundle.getInt("routeId");
        lastChangeTime = bundle.getLong("lastChangeTime");
    }

    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel vout, int flags) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("name", name);
        bundle.putFloat("passengerLoad", passengerLoad);
        bundle.putInt("capacity", capacity);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        bundle.putInt("routeId", routeId);
        bundle.putLong("lastChangeTime", lastChangeTime);
        vout.writeBundle(bundle);
    }
}
