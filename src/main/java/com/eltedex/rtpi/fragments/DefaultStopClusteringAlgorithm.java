/*
 * Clustering algorithm for map stops that ignores distance and zoom. It groups stops by their
 * identifier field, one cluster per identifier, and each cluster is a list of those stops placed
 * at the position of its first stop. Adding and removing lock the map; a cluster is created on the
 * first add for its identifier and dropped when its last stop is removed.
 */
package com.eltedex.rtpi.fragments;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.Algorithm;
import com.eltedex.rtpi.model.Stop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultStopClusteringAlgorithm<T extends Stop> implements Algorithm<T> {
    private final HashMap<Integer, StopCluster> _clusters = new HashMap<>();

    @Override
    public void addItem(T stop) {
        synchronized (_clusters) {
            // Example: adding two stops with identifier 7 gives one cluster of size 2.
            if (!_clusters.containsKey(stop.identifier)) {
                _clusters.put(stop.identifier, new StopCluster());
            }
            _clusters.get(stop.identifier).add(stop);
        }
    }

    @Override
    public void addItems(Collection<T> items) {
        for (T item : items) {
            addItem(item);
        }
    }

    @Override
    public void clearItems() {
        synchronized (_clusters) {
            _clusters.clear();
        }
    }

    @Override
    public void removeItem(T stop) {
        synchronized (_clusters) {
            if (_clusters.containsKey(stop.identifier)) {
                List<T> items = _clusters.get(stop.identifier);
                // Removal matches by equals on the list; dropping empty clusters keeps getPosition
                // from reaching an empty list.
                items.remove(stop);
                if(items.isEmpty()) {
                    _clusters.remove(stop.identifier);
                }
            }
        }
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // The zoom argument is not used; every zoom level gets the same clusters, copied into a
        // new set.
        return new HashSet<StopCluster>(_clusters.values());
    }

    @Override
    public Collection<T> getItems() {
        Collection<T> result = new ArrayList<>();

        for (StopCluster cluster : _clusters.values()) {
            result.addAll(cluster);
        }
        return result;
    }

    private class StopCluster extends ArrayList<T> implements Cluster<T> {

        @Override
        public LatLng getPosition() {
            // Only reachable for an empty list, which removeItem prevents for stored clusters.
            if (this.size() == 0) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return get(0).getPosition();
        }

        @Override
        public int getSize() {
            return this.size();
        }

        @Override
        public Collection<T> getItems() {
            return this;
        }
    }
}
