// Stand-in for Android Maps Extensions' MapFragment (over the Google Maps Android API): an
// android.app.Fragment whose view is the stand-in map, a plain background.
package com.androidmapsextensions;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;

public class MapFragment extends Fragment {
    private GoogleMap mMap;

    public static MapFragment newInstance(GoogleMapOptions options) {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view comes with a new map.
        mMap = new GoogleMap(inflater.getContext());
        return mMap.getMapView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /** The map, once the fragment's view exists; null before. */
    public GoogleMap getExtendedMap() {
        return getView() != null ? mMap : null;
    }
}
