/*
 * Passes a map route between screens as a Parcelable: writeToParcel packs every field into a
 * single Bundle, and the Parcel constructor, reached through CREATOR, reads that Bundle back by
 * the same keys, so a field added to one side must be added to the other with the same key.
 */
package com.eltedex.rtpi.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A route drawn on the map: its pattern id, colour, name and shape as encoded polylines. Parcelled
 * through one Bundle keyed by field name, like Pattern and Stop.
 */
public class BusRoute implements Parcelable {
    public int id;
    public int color;
    public String name;
    public String direction;
    public ArrayList<String> waypoints;

    public BusRoute(int id, int color, String name, String direction, ArrayList<String> waypoints) {
        this.id = id;
        this.color = color;
        this.name = name;
        this.direction = direction;
        this.waypoints = waypoints;
    }

    /**
     * Reads the one Bundle writeToParcel wrote; a key absent from it reads as 0 or null rather
     * than failing.
     */
    public BusRoute(Parcel in) {
        Bundle bundle = in.readBundle();
        id = bundle.getInt("id");
        color = bundle.getInt("color");
        name = bundle.getString("name");
        direction = bundle.getString("direction");
        waypoints = bundle.getStringArrayList("waypoints");
    }

    public static final Parcelable.Creator<BusRoute> CREATOR = new Parcelable.Creator<BusRoute>() {
        public BusRoute createFromParcel(Parcel in) {
            return new BusRoute(in);
        }

        public BusRoute[] newArray(int size) {
            return new BusRoute[size];
        }
    };

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel vout, int flags) {
        // Values go in by key, not by position, so reading them back does not depend on write
        // order.
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putInt("color", color);
        bundle.putString("name", name);
        bundle.putString("direction", direction);
        bundle.putStringArrayList("waypoints", waypoints);
        vout.writeBundle(bundle);
    }
}
