// Stand-in for android-maps-utils' DefaultClusterRenderer, for Android Maps Extensions' map: draws
// a cluster of two or more items as one marker and any other item as its own marker, through the
// hooks subclasses override (the defaults leave the marker options as they are).
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap mMap;
    private final MarkerManager.Collection mItemMarkers;
    private final Map<Marker, T> mItems = new LinkedHashMap<>();
    private final Map<Marker, Cluster<T>> mClusters = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
        mItemMarkers = clusterManager.getMarkerCollection();
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** Removes the markers drawn for the previous clusters and draws these. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : mItems.keySet()) {
            mItemMarkers.remove(marker);
        }
        for (Marker marker : mClusters.keySet()) {
            marker.remove();
        }
        mItems.clear();
        mClusters.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= 2) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mClusters.put(mMap.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mItemMarkers.addMarker(options);
                    mItems.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** The cluster a cluster marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return mClusters.get(marker);
    }

    /** The item an item marker stands for, or null. */
    public T getClusterItem(Marker marker) {
        return mItems.get(marker);
    }
}
