// Stand-in for Android Maps Extensions' PolylineOptions (the Google Maps Android API's); nothing
// is drawn, so nothing is kept.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class PolylineOptions {
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
