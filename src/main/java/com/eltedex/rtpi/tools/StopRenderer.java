/*
 * Supplies marker appearance for a map clustering manager. Single stops get a title, a centered
 * icon and the Stop attached as marker data, while clusters get a centered icon sized by their
 * stop count. Once a stop's marker is rendered, its selection state shows or hides the info
 * window.
 */
package com.eltedex.rtpi.tools;

import android.content.Context;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;

/**
 * Draws stop markers (plain or favorite) and stop cluster markers.
 */
public class StopRenderer extends DefaultClusterRenderer<Stop> {
	private Context mContext;

	public StopRenderer(Context context, GoogleMap map, ClusterManager<Stop> clusterManager) {
		super(context, map, clusterManager);
		mContext = context;
	}

	@Override
	protected void onBeforeClusterItemRendered(Stop item, MarkerOptions markerOptions) {
		// Favorite stops keep their own colors even when selected. For other stops, selection
		// replaces their colors with the configured selected-stop color.
		markerOptions.title(item.name)
		.anchor(0.5f, 0.5f)
		.icon(Storage.getInstance().isStopFavorite(item.id)
				? Util.getFavoriteStopIcon(mContext.getResources(), item.colors, item.selected)
				: Util.getStopIcon(mContext.getResources(),
						(item.selected ? Configuration.getInstance().getSelectedStopColor() : item.colors), item.selected))
		.data(item);
	}

	@Override
	protected void onClusterItemRendered(Stop clusterItem, Marker marker) {
		if (clusterItem.selected) {
			marker.showInfoWindow();
		} else {
			marker.hideInfoWindow();
		}
	}

	@Override 
	protected void onBeforeClusterRendered(Cluster<Stop> cluster, MarkerOptions markerOptions) {
		markerOptions
				.anchor(0.5f, 0.5f)
				.icon(Util.getStopClusterIcon(mContext, cluster.getSize()));
	}
}
