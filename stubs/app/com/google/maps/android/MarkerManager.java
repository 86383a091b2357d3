// Stand-in for android-maps-utils' MarkerManager, for Android Maps Extensions' map: groups of
// markers (the cluster manager's item markers are one).
package com.google.maps.android;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerManager {
    private final GoogleMap mMap;

    public MarkerManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    public class Collection {
        private final List<Marker> mMarkers = new ArrayList<>();

        public Marker addMarker(MarkerOptions options) {
            Marker marker = mMap.addMarker(options);
            mMarkers.add(marker);
            return marker;
        }

        /** Takes the marker off the map too. */
        public boolean remove(Marker marker) {
            if (mMarkers.remove(marker)) {
                marker.remove();
                return true;
            }
            return false;
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(mMarkers);
        }
    }
}
