/*
 * Clustering algorithm for the maps utility library that never groups items. Each added item is
 * wrapped in a QuadItem that acts as its own one-item cluster at any zoom. Items are kept in a
 * list and a point quadtree, both guarded by the quadtree's lock, and getClusters and getItems
 * return copies taken under that lock.
 */
package com.eltedex.rtpi.tools;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NonClusteringAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    /**
     * Projects onto a world of width 1, which matches the quadtree bounds of 0 to 1 on both axes.
     */
    private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);
    private final Collection<QuadItem<T>> mItems = new ArrayList<>();
    private final PointQuadTree<QuadItem<T>> mQuadTree = new PointQuadTree<>(0, 1, 0, 1);

    @Override
    public void addItem(T item) {
        QuadItem<T> quadItem = new QuadItem<>(item);
        synchronized (mQuadTree) {
            mItems.add(quadItem);
            mQuadTree.add(quadItem);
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
        synchronized (mQuadTree) {
            mItems.clear();
            mQuadTree.clear();
        }
    }

    @Override
    public void removeItem(T item) {
        // Removal is not supported, so clearItems followed by re-adding is the only way to drop
        // items.
        throw new UnsupportedOperationException("NonClusteringAlgorithm.remove not implemented");
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // zoom is ignored. QuadItem does not override equals or hashCode, so the set keeps one
        // entry for each added item, even for two items at the same position.
        Set<Cluster<T>> clusterSet = new HashSet<>();
        synchronized (mQuadTree) {
            clusterSet.addAll(mItems);
        }
        return clusterSet;
    }

    @Override
    public Collection<T> getItems() {
        List<T> items = new ArrayList<>();
        synchronized (mQuadTree) {
            for (QuadItem<T> quadItem : mItems) {
                items.add(quadItem.mClusterItem);
            }
        }
        return items;
    }

    private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
        private final T mClusterItem;
        private final LatLng mPosition;
        private final Point mPoint;
        private Set<T> singletonSet;

        private QuadItem(T item) {
            mClusterItem = item;
            mPosition = item.getPosition();
            mPoint = PROJECTION.toPoint(mPosition);
            // Built once so getItems returns the same immutable one-element set on each call.
            singletonSet = Collections.singleton(mClusterItem);
        }

        @Override
        public Point getPoint() {
            return mPoint;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Set<T> getItems() {
            return singletonSet;
        }

        @Override
        public int getSize() {
            return 1;
        }
    }
}
