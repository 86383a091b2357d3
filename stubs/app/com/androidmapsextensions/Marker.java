// Stand-in for Android Maps Extensions' Marker (over the Google Maps Android API): keeps what is
// read back from it; nothing is drawn.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final GoogleMap mMap;
    private LatLng mPosition;
    private final String mTitle;
    private float mRotation;
    private boolean mVisible = true;
    private final Object mData;
    private boolean mRemoved;

    Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mData = options.mData;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    /** Moves at once to where the animation would end. */
    public void animatePosition(LatLng target, AnimationSettings settings) {
        mPosition = target;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setFlat(boolean flat) {
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public Object getData() {
        return mData;
    }

    public void showInfoWindow() {
        if (!mRemoved) {
            mMap.showInfoWindow(this);
        }
    }

    /** No info window is drawn, so there is none to close. */
    public void hideInfoWindow() {
    }

    public void remove() {
        if (!mRemoved) {
            mMap.removeMarker(this);
            onRemoved();
        }
    }

    void onRemoved() {
        mRemoved = true;
    }
}
