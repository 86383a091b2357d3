// Stand-in for android-maps-utils' ClusterManager, for Android Maps Extensions' map: keeps items
// in an algorithm and has the renderer draw the algorithm's clusters, on the calling thread.
package com.google.maps.android.clustering;

import android.content.Context;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap mMap;
    private final MarkerManager.Collection mMarkers;
    private Algorithm<T> mAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<T>();
    private DefaultClusterRenderer<T> mRenderer;
    private float mZoom = Float.NaN;
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mMarkers = new MarkerManager(map).newCollection();
        mRenderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    /** The markers drawn for single items (cluster markers are not in it). */
    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    /** The new algorithm keeps the items it already holds; cluster() draws them. */
    public void setAlgorithm(Algorithm<T> algorithm) {
        mAlgorithm = algorithm;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void addItem(T item) {
        mAlgorithm.addItem(item);
    }

    public void addItems(Collection<T> items) {
        mAlgorithm.addItems(items);
    }

    public void clearItems() {
        mAlgorithm.clearItems();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mClusterItemClickListener = listener;
    }

    /** Replaces the markers drawn before with the algorithm's clusters at the camera's zoom. */
    public void cluster() {
        mZoom = mMap.getCameraPosition().zoom;
        mRenderer.onClustersChanged(mAlgorithm.getClusters(mZoom));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition.zoom != mZoom) {
            cluster();
        }
    }

    /** Hands an item's or a cluster's marker to its listener; false for other markers. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null) {
            return mClusterItemClickListener != null && mClusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster);
        }
        return false;
    }
}
