// Stand-in for the Google Maps Android API's VisibleRegion: the bounds of the part of the map
// inside the map's padding.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
