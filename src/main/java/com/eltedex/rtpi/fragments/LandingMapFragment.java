/*
 * Shows transit stops on a map in one of two modes. In nearby mode, stops around the camera are
 * fetched as it moves and clustered by the identifier algorithm. In route mode, routes and stops
 * passed in through arguments or setData are drawn as polylines and clustered by distance. Map
 * setup is retried every second until the map fragment yields a map, and data given to setData
 * before then is stored and replayed. Tapping a stop highlights it and opens a bottom panel with
 * arrivals, and the camera centres on the stop once that stop's route update finishes.
 * mSkipThisTime lets camera moves started by this code bypass the refetch and deselection done in
 * the camera listener.
 */
package com.eltedex.rtpi.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;
import com.eltedex.rtpi.tools.FlurryHelper;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.StopRenderer;
import com.eltedex.rtpi.tools.Storage;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LandingMapFragment extends BaseFragment implements GoogleMap.InfoWindowAdapter {

    /**
     * One decimal place, used for stop distances above 0.1 mile; for example 2.34 is shown as
     * "2.3".
     */
    private static final DecimalFormat mMilesFormat = new DecimalFormat("0.0");
    /**
     * Each instance has its own two algorithms (they hold its stops). Code below tells the mode
     * apart by comparing mSelectedAlgorithm against these two references.
     */
    private final Algorithm<Stop> mDistanceBasedAlgorithm = new PreCachingAlgorithmDecorator<>(
            new NonHierarchicalDistanceBasedAlgorithm<Stop>());
    private final Algorithm<Stop> mIdentifierBasedAlgorithm = new DefaultStopClusteringAlgorithm<Stop>();

    /**
     * Set once the map fragment has first been committed, so later view creations reuse that
     * fragment and only re-add it if it is no longer added.
     */
    private boolean mapAttached = false;
    private MapFragment mMapFragment;
    /**
     * Null until trySetUpMapIfNeeded succeeds; deselectStop, reset, getCameraPosition and
     * setData's drawing path dereference it, so they need setup to have finished.
     */
    private GoogleMap mMap;
    private View mMapPlacement;
    private View mDataPlacement;
    private RoutesArrivalsListFragment mRoutesListFragment;
    /**
     * Only held so that setData can be replayed after map setup; nothing else in this class reads
     * the vehicles.
     */
    private List<Vehicle> mSettedVehicles;
    private FragmentManager mFragmentManager;
    /**
     * Starts in nearby mode. The nearby subscriber switches back to this algorithm on each update,
     * and setData switches to the distance-based one.
     */
    private Algorithm<Stop> mSelectedAlgorithm = mIdentifierBasedAlgorithm;
    private ClusterManager<Stop> mClusterManager;
    /**
     * Stops drawn in nearby mode, keyed by stop id. It only grows as updates arrive until reset
     * clears it and sets it to null.
     */
    private HashMap<Integer, Stop> mStopsShown;
    private ImageElementView mAlertButton;
    private ImageElementView mFavoriteButton;
    private TextView mStopName;
    private TextView mStopInfo;
    private TextView mMilesCount;
    private Stop mSelectedStop;
    /**
     * Non-null means route mode. Both stop subscribers return early while it is set, so nearby or
     * favourite refreshes never replace route stops. reset sets it back to null.
     */
    private List<Stop> mSettedStops;
    /**
     * Bounds of every decoded waypoint. Setup applies it with 20 px padding, and it is nulled when
     * setData runs without a map so that the replay sets the camera instead.
     */
    private LatLngBounds mCameraBounds;
    /**
     * Routes last given to setData. While non-null the camera listener does not fetch nearby
     * stops.
     */
    private ArrayList<BusRoute> mSelectedRoutes;
    /**
     * Target of a lookAt call made before the map existed, consumed during setup.
     */
    private Location mLookAtLocation;
    private ArrayList<BusRoute> mSettedRoutes;
    /**
     * One-shot flag. The next camera change clears it and skips both the nearby refetch and the
     * deselection.
     */
    private boolean mSkipThisTime;
    /**
     * The cluster manager gets every camera change first, so it can recluster for the new zoom
     * even when the rest is skipped. The fetch radius is the distance from the visible centre to
     * the northeast corner, which is half the diagonal; a view about 2 km by 2 km gives roughly
     * 1.41 km. The fetch is centred on the camera target.
     */
    private GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            mClusterManager.onCameraChange(cameraPosition);
            if (mSkipThisTime) {
                mSkipThisTime = false;
                return;
            }
            if (mSelectedRoutes == null) {
                LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                float[] res = new float[1];
                Location.distanceBetween(bounds.getCenter().latitude, bounds.getCenter().longitude, bounds.northeast.latitude, bounds.northeast.longitude, res);
                SubscribeController.getInstance().subscribe(mNearbyStopsSubscriber).forceUpdate(SubscribeType.NEARBY_STOPS, cameraPosition.target.latitude,
                        cameraPosition.target.longitude, res[0]);
            }
            // Any user-driven camera move closes the current selection and its panel.
            if (mSelectedStop != null) {
                deselectStop(false);
            }
        }
    };

    /**
     * Merges each nearby update into mStopsShown. Favourite stops are appended after the nearby
     * ones, so they stay on the map even when they lie outside the fetched area.
     */
    private Subscriber<Stop> mNearbyStopsSubscriber = new Subscriber<Stop>() {
        // Stops are deduplicated by id, and the first copy seen is kept. A new copy is
        // flagged selected when it matches the current selection, so it is drawn highlighted.
        private void tryAddStop(Stop stop) {
            if (!mStopsShown.containsKey(stop.id)) {
                // Matching is by identifier, not id, so a copy with a different id but the same
                // identifier as the selection is also highlighted.
                stop.selected = mSelectedStop != null && stop.identifier == mSelectedStop.identifier;
                mStopsShown.put(stop.id, stop);
                mClusterManager.addItem(stop);
            }
        }

        @Override
        public void onUpdate(List<Stop> stops) {
            if (mSettedStops != null) {
                return;
            }
            // Leaving route mode: restores identifier-based clustering before the items are added.
            if (mSelectedAlgorithm == mDistanceBasedAlgorithm) {
                mSelectedAlgorithm = mIdentifierBasedAlgorithm;
                mClusterManager.setAlgorithm(mSelectedAlgorithm);
            }
            // Created lazily because reset sets it to null.
            if (mStopsShown == null) {
                mStopsShown = new HashMap<>();
            }
            for (Stop stop : stops) {
                tryAddStop(stop);
            }
            for (Stop stop : Storage.getInstance().getFavoriteStops()) {
                tryAddStop(stop);
            }
            // Items added above are not drawn until cluster() is called.
            mClusterManager.cluster();
        }

        @Override
        public int getType() {
            return SubscribeType.NEARBY_STOPS;
        }

        @Override
        public int getExtra() {
            return 0;
        }
    };
    /**
     * Replaced on every onViewCreated; the previous instance is unsubscribed first.
     */
    private Subscriber<Stop> mFavoriteStopsSubscriber;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment; it runs
     * the delayed map-setup retries.
     */
    private Handler initMap = new Handler();

    /**
     * Only an INVISIBLE view is animated and shown, so repeat calls on a visible view do nothing
     * and a GONE view stays GONE.
     */
    private static void fadeIn(MainActivity activity, View view) {
        if (view.getVisibility() == View.INVISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A checked box means satellite view. Each icon, when tapped, flips the box to the other
     * state, and the listener keeps exactly one icon visible. With a null map the listener returns
     * before changing anything, so this is wired again once the map exists.
     */
    private static void initializeMapTypeSelector(View rootView, final GoogleMap map) {
        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.mapStateCheckBox);
        final ImageElementView mapIsActiveButton = (ImageElementView) rootView.findViewById(R.id.offStateImageElementView);
        mapIsActiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(true);
            }
        });
        final ImageElementView satelliteIsActiveButton = (ImageElementView) rootView.findViewById(R.id.onStateImageElementView);
        satelliteIsActiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(false);
            }
        });
        // The same colour is passed for the normal and pressed states, so the satellite icon is
        // tinted identically in both.
        Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(), Configuration.getInstance().getNavButtonsColor(), PorterDuff.Mode.SRC_IN, satelliteIsActiveButton);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (map == null) {
                    return;
                }
                mapIsActiveButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                satelliteIsActiveButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                map.setMapType(isChecked ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
            }
        });
    }

    @Override
    public int getMenuLayoutId() {
        // Arguments are present only when the fragment is opened with route data, and that screen
        // gets the back-caption bar.
        return getArguments() != null ? R.layout.action_bar_caption_back : R.layout.action_bar_landing;
    }

    @Override
    protected void onLocationPermissionGranted() {
        // If the map is not set up yet, setup checks the permission itself, so nothing is lost
        // here.
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Returns true once a map is available; false makes the runnable in onViewCreated try again a
     * second later. While location permission is missing, each attempt requests it but still goes
     * on, and the my-location layer follows the permission state at that moment.
     */
    private boolean trySetUpMapIfNeeded() {
        if (mMap == null) {
            if (mActivity == null) {
                return false;
            }
            boolean permissionGranted = LocationHelper.canAccessLocation(new LocationHelper.LocationRequester() {
                @Override
                public int checkPermission(String permission) {
                    return ContextCompat.checkSelfPermission(mActivity, permission);
                }
            });
            if (!permissionGranted) {
                ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                }, PERM_LOCATION);
            }
            // The map fragment lives in the platform fragment manager, not the support one, so it
            // is looked up there by its container id.
            MapFragment mapFragment = (MapFragment) mActivity.getFragmentManager().findFragmentById(mMapPlacement.getId());
            if (mapFragment == null) {
                return false;
            }
            // May still be null while the map is not ready, which falls through to returning false
            // and another retry.
            mMap = mapFragment.getExtendedMap();
            if (mMap != null) {
                mMap.setMyLocationEnabled(permissionGranted);
                // The built-in location button is turned off; only the blue-dot layer follows
                // permission.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                if (mCameraBounds != null) {
                    // Uses the bounds computed from the arguments, with 20 px padding.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mCameraBounds, 20));
                }
                fadeIn(mActivity, mMapPlacement);
                // One cluster manager per map; it takes whichever algorithm matches the current
                // mode.
                mClusterManager = new ClusterManager<>(mActivity, mMap);
                mClusterManager.setAlgorithm(mSelectedAlgorithm);
                mClusterManager.setRenderer(new StopRenderer(mActivity, mMap, mClusterManager));
                // Replays data setData stored before there was a map; it needs the cluster manager.
                if(mSettedRoutes != null) {
                    setData(mSettedRoutes, mSettedVehicles, mSettedStops);
                }
                // The item is flagged and reclustered first, so the renderer draws it highlighted
                // before selectStop runs. Returning true consumes the click, and the next camera
                // change is skipped.
                mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Stop>() {
                    @Override
                    public boolean onClusterItemClick(Stop item) {
                        item.selected = true;
                        mClusterManager.cluster();
                        selectStop(item);
                        mSkipThisTime = true;
                        return true;
                    }
                });
                // Zooms to fit every stop in the tapped cluster with 20 px padding. The skip flag
                // keeps that move from refetching nearby stops or deselecting.
                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Stop>() {
                    @Override
                    public boolean onClusterClick(Cluster<Stop> cluster) {
                        Collection<Stop> items = cluster.getItems();
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        for (Stop stop : items) {
                            builder.include(stop.getPosition());
                        }
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
                        mSkipThisTime = true;
                        return true;
                    }
                });
                // Marker clicks go through the cluster manager so that the two listeners above
                // receive them.
                mMap.setOnMarkerClickListener(mClusterManager);
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Tapping empty map closes the selected stop and its panel.
                        if (mSelectedStop != null && mSelectedStop.selected) {
                            deselectStop(false);
                        }
                    }
                });
                mMap.setOnCameraChangeListener(onCameraChangeListener);
                mMap.setInfoWindowAdapter(this);
                // A pending lookAt target takes precedence. Otherwise, in nearby mode only, the
                // first fetch is centred on the device location, with a radius taken from the
                // current visible region.
                if (mLookAtLocation != null) {
                    lookAt(mLookAtLocation);
                } else if(getArguments() == null) {
                    Location location = LocationHelper.getInstance().getLocation();
                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    float[] res = new float[1];
                    Location.distanceBetween(bounds.getCenter().latitude, bounds.getCenter().longitude, bounds.northeast.latitude, bounds.northeast.longitude, res);
                    SubscribeController.getInstance().subscribe(mNearbyStopsSubscriber).forceUpdate(SubscribeType.NEARBY_STOPS, location.getLatitude(), location.getLongitude(), res[0]);
                }
                return true;
            }
            return false;
        }
        // Map already set up: just make sure its container is shown.
        fadeIn(mActivity, mMapPlacement);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Route mode from arguments: camera bounds are built from every decoded point of every
        // route waypoint, each waypoint being an encoded polyline decoded by PolyUtil.
        if(getArguments() != null) {
            mSettedRoutes = getArguments().getParcelableArrayList("routes");
            mSettedVehicles = getArguments().getParcelableArrayList("vehicles");
            mSettedStops = getArguments().getParcelableArrayList("stops");
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (BusRoute route : mSettedRoutes) {
                for (String waypoint : route.waypoints) {
                    for (LatLng latLng : PolyUtil.decode(waypoint)) {
                        boundsBuilder.include(latLng);
                    }
                }
            }
            mCameraBounds = boundsBuilder.build();
        }
        mMapPlacement = rootView.findViewById(R.id.map_placement);
        // Kept hidden until setup fades it in.
        if (mMap == null) {
            mMapPlacement.setVisibility(View.INVISIBLE);
        }
        if (!mapAttached) {
            if(mMapFragment == null) {
                // Created once and reused across view recreations. The tag includes this
                // fragment's toString, so it is distinct per instance.
                mMapFragment = MapFragment.newInstance(new GoogleMapOptions());
            }
            try {
                mActivity.getFragmentManager().beginTransaction().replace(mMapPlacement.getId(), mMapFragment, "find_map_" + toString()).commit();
            } catch (IllegalStateException exc) {
                mLogger.e("Activity was closed before map shown");
                mActivity.finish();
            }
            mapAttached = true;
        } else if(mMapFragment != null && !mMapFragment.isAdded()) {
            // The fragment was detached, so the old map reference is dropped and setup reads the
            // map again from the re-added fragment.
            mMap = null;
            mActivity.getFragmentManager().beginTransaction().replace(mMapPlacement.getId(), mMapFragment, "find_map_" + toString()).commit();
        }
        // Panel views are bound from the first view created. Later calls keep those references and
        // only invalidate the panel.
        if (mDataPlacement == null) {
            mDataPlacement = rootView.findViewById(R.id.data_placement);
            if (mDataPlacement.getVisibility() == View.VISIBLE) {
                // Starts hidden; hideDataPlacement also pins the map-type checkbox to the top of
                // the parent.
                hideDataPlacement();
            }
            mDataPlacement.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
            mAlertButton = (ImageElementView) mDataPlacement.findViewById(R.id.alert_button);
            mFavoriteButton = (ImageElementView) mDataPlacement.findViewById(R.id.favorite_button);
            mStopName = (TextView) mDataPlacement.findViewById(R.id.stop_name);
            mStopInfo = (TextView) mDataPlacement.findViewById(R.id.stop_info_button);
            mMilesCount = (TextView) mDataPlacement.findViewById(R.id.miles_count);
            Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(), Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN, mAlertButton, mFavoriteButton);
            initOnClickListener(mDataPlacement, mAlertButton, mFavoriteButton, mStopInfo);
            mStopInfo.setTextColor(Configuration.getInstance().getTertiaryTextColor());
            // setBackground exists from API 16 (Jelly Bean); older releases use the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mStopInfo.setBackground(Configuration.getInstance().getButtonBg());
            } else {
                mStopInfo.setBackgroundDrawable(Configuration.getInstance().getButtonBg());
            }
        } else {
            mDataPlacement.invalidate();
        }
        // mMap may still be null here, so this only attaches the click listeners until the second
        // call in the runnable below.
        initializeMapTypeSelector(rootView, mMap);
        // Retries setup every 1000 ms until it returns true.
        initMap.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!trySetUpMapIfNeeded()) {
                    initMap.postDelayed(this, 1000);
                } else {
                    // The selector wired above had no map to switch yet.
                    initializeMapTypeSelector(rootView, mMap);
                }
            }

        }, 1000);
        // The arrivals panel goes through the support fragment manager, while the map uses the
        // platform one.
        mFragmentManager = mActivity.getSupportFragmentManager();
        if (mRoutesListFragment != null) {
            mRoutesListFragment.invalidate();
        }
        Util.setTypeface(mActivity, Util.TF_ROBOTO, mStopName, mStopInfo, mMilesCount);
        // Rebuilds the cluster items from the stops already shown, plus incoming stops not yet
        // shown. The favourite button then reflects whether the selected stop is among the
        // incoming stops. Exceptions are swallowed, including an update that arrives before
        // mClusterManager exists. The one made for an earlier view is dropped first, so one stays
        // subscribed, also while another screen is shown, and a favourite set there shows here.
        SubscribeController.getInstance().unsubscribe(mFavoriteStopsSubscriber);
        mFavoriteStopsSubscriber = new Subscriber<Stop>() {
            @Override
            public void onUpdate(List<Stop> stops) {
                if (mSettedStops != null) {
                    return;
                }
                try {
                    mClusterManager.clearItems();
                    if(mSettedStops != null && !mSettedStops.isEmpty()) {
                        mClusterManager.addItems(mSettedStops);
                    } else if(mStopsShown != null && !mStopsShown.isEmpty()) {
                        mClusterManager.addItems(mStopsShown.values());
                        boolean selectedStopExists = false;
                        for (Stop stop : stops) {
                            selectedStopExists = selectedStopExists
                                    || (mSelectedStop != null && stop.identifier == mSelectedStop.identifier);
                            if (!mStopsShown.containsKey(stop.id)) {
                                mStopsShown.put(stop.id, stop);
                                mClusterManager.addItem(stop);
                            }
                        }
                        if(mSelectedStop != null) {
                            mFavoriteButton.setSelected(selectedStopExists);
                        }
                    }
                    mClusterManager.cluster();
                } catch (Exception ignored) {

                }
            }

            @Override
            public int getType() {
                return SubscribeType.FAVORITE_STOPS;
            }

            @Override
            public int getExtra() {
                return 0;
            }
        };
        SubscribeController.getInstance().subscribe(mFavoriteStopsSubscriber);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorite_button:
                onFavoriteButtonClick(v);
                break;
            case R.id.stop_info_button:
                onStopInfoButtonClick();
                break;
        }
    }

    /**
     * Builds two actions from format strings in the configuration, filled with the selected stop's
     * rtpiNumber. Locale.US keeps the digits ASCII whatever the device locale is. Entry 0 opens an
     * SMS composer for the configured number with the message as sms_body. Entry 1 places a call
     * to the configured phone number with ACTION_CALL. A SecurityException from starting either
     * one is logged. mSelectedStop must be set when this runs.
     */
    private void onStopInfoButtonClick() {
        final Configuration config = Configuration.getInstance();
        final String textMessage = String.format(Locale.US, config.mTextMessageFormat, mSelectedStop.rtpiNumber);
        final String textMessageNumber = config.mTextMessageNumber;
        final String phoneCall = String.format(Locale.US, config.mPhoneMessageFormat, mSelectedStop.rtpiNumber);
        final String phoneNumber = config.mPhoneMessageNumber;
        CharSequence[] actions = new CharSequence[] { getString(R.string.text_message_stop_info, textMessage, textMessageNumber), phoneCall };
        new AlertDialog.Builder(mActivity).setTitle(R.string.more_stop_info).setAdapter(new ArrayAdapter<CharSequence>(mActivity, R.layout.item_stop_info, actions), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + textMessageNumber));
                            intent.putExtra("sms_body", textMessage);
                            startActivity(intent);
                            break;
                        case 1:
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                            break;
                    }
                } catch (SecurityException ex) {
                    mLogger.e(ex, "Could not start intent!");
                }
            }
        }).show();
    }

    private void onFavoriteButtonClick(View b) {
        // The button state is toggled first and then decides whether the stop is stored or removed
        // as a favourite.
        b.setSelected(!b.isSelected());
        if (b.isSelected()) {
            Storage.getInstance().addFavoriteStop(mSelectedStop);
        } else {
            Storage.getInstance().removeFavoriteStop(mSelectedStop.id);
        }
        if (mSelectedStop == null || !mSelectedStop.selected) {
            // not showing stop info window, don't need to refresh marker.
            return;
        }
        // Redraws the selected stop's marker with the highlighted icon, chosen by the stored
        // favourite state, and opens its info window.
        for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
            if (marker.getData() instanceof Stop && mSelectedStop.id == ((Stop)marker.getData()).id) {
                marker.setIcon(Storage.getInstance().isStopFavorite(mSelectedStop.id) ?
                        Util.getFavoriteStopIcon(getResources(), mSelectedStop.colors, true) :
                        Util.getStopIcon(getResources(), mSelectedStop.colors, true));
                marker.showInfoWindow();
                break;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_landing_map;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Arrivals polling is only paused or resumed while the panel is showing; when hidden,
        // hideDataPlacement has already paused it.
        if(mRoutesListFragment != null && mDataPlacement.getVisibility() == View.VISIBLE) {
            mRoutesListFragment.pauseUpdate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mRoutesListFragment != null && mDataPlacement.getVisibility() == View.VISIBLE) {
            mRoutesListFragment.resumeUpdate();
        }
        mActivity.showActionBar();
        hideKeyboard();
        if(mMap != null) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.show();
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    	// Takes the nearby subscriber off the controller when the fragment is destroyed.
    	SubscribeController.getInstance().subscribe(mNearbyStopsSubscriber).unsubscribe(mNearbyStopsSubscriber);
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        if(mSelectedStop != null && mSelectedStop.selected) {
            deselectStop(false);
            return true;
        }
        return false;
    }

    /**
     * Centres on the location at zoom 15, or stores it if there is no map yet. A stored target is
     * applied instantly and cleared: setup calls lookAt(mLookAtLocation), finds it non-null and
     * uses moveCamera. Later calls find it null and animate.
     */
    public void lookAt(Location location) {
        if (mMap != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
            if (mLookAtLocation == null) {
                mMap.animateCamera(update);
            } else {
                mMap.moveCamera(update);
                mLookAtLocation = null;
            }
        } else {
            mLookAtLocation = location;
        }
    }

    /**
     * Swaps in a fresh arrivals list for the stop and fills the panel header. The panel itself
     * only appears after the stop's STOP_ROUTES_UPDATE_FINISH update, and a loading dialog covers
     * the wait.
     */
    public void showRoutesPanel(final Stop stop) {
        mRoutesListFragment = RoutesArrivalsListFragment.newInstance(false, stop);
        mFragmentManager.beginTransaction().replace(R.id.list_on_map_placement, mRoutesListFragment, "routes_list_on_map").commitAllowingStateLoss();
        mStopName.setText(stop.name);
        // Above 0.1 mile the distance is shown with one decimal, and the singular caption only for
        // exactly 1.0; 2.34 gives "2.3 miles". Otherwise it is rounded feet: 0.05 gives 264 feet,
        // and 0.1 itself gives 528 feet.
        mMilesCount.setText((stop.miles > 0.1f ? mMilesFormat.format(stop.miles) + " " + getString(stop.miles == 1.0f ? R.string.mile_caption : R.string.miles_caption) : Math.round(stop.miles * 5280) + " " + getString(R.string.feet_caption)) + " " + getString(R.string.away_caption));
        mStopInfo.setText(String.format(Locale.US, "#%d", stop.rtpiNumber));
        mAlertButton.setVisibility(View.GONE);
        mActivity.showLoadingDialog();
        // One-shot subscription that drops itself on the first update. If the stop was deselected
        // in the meantime, only the loading dialog is closed.
        SubscribeController.getInstance().subscribe(new Subscriber() {
            @Override
            public void onUpdate(List data) {
                SubscribeController.getInstance().unsubscribe(this);
                if (!stop.selected) {
                    mActivity.hideLoadingDialog();
                    return;
                }
                if (mDataPlacement.getVisibility() != View.VISIBLE) {
                    ((RelativeLayout.LayoutParams) getView().findViewById(R.id.mapStateCheckBox).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    mDataPlacement.setVisibility(View.VISIBLE);
                    mDataPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_up));
                    if(mRoutesListFragment != null) {
                        mRoutesListFragment.resumeUpdate();
                    }
                }
                // The panel height is read 100 ms after the panel is made visible. It is used as
                // bottom map padding, so the centred stop sits in the part of the map the panel
                // does not cover.
                mDataPlacement.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.hideLoadingDialog();
                        mSkipThisTime = true;
                        mMap.setPadding(0, 0, 0, mDataPlacement.getHeight());
                        Location location = new Location("");
                        location.setLatitude(stop.lat);
                        location.setLongitude(stop.lng);
                        mSkipThisTime = true;
                        // mLookAtLocation is null here, so the camera animates to the stop.
                        lookAt(location);
                    }
                }, 100);
            }

            @Override
            public int getType() {
                return SubscribeType.STOP_ROUTES_UPDATE_FINISH;
            }

            @Override
            public int getExtra() {
                return stop.id;
            }
        });
        // The favourite toggle reflects storage for the newly shown stop.
        mFavoriteButton.setSelected(Storage.getInstance().isStopFavorite(stop.id));
    }

    /**
     * The marker's data is its Stop. It is drawn with the highlighted icon variant, then recorded
     * as the selection before the panel opens.
     */
    public void selectStopMarker(Marker marker) {
        Stop stop = (Stop) marker.getData();
        marker.setIcon(Storage.getInstance().isStopFavorite(stop.id) ?
                Util.getFavoriteStopIcon(getResources(), stop.colors, true) :
                Util.getStopIcon(getResources(), stop.colors, true));
        marker.showInfoWindow();
        mSelectedStop = stop;
        mSelectedStop.selected = true;
        showRoutesPanel(stop);
    }

    /**
     * Restores the normal icon for the selected stop's marker and hides its info window. The panel
     * is hidden only when showInfoWindow is false. Map padding and the arrivals fragment reference
     * are reset in every case.
     */
    public void deselectStop(boolean showInfoWindow) {
        if (mSelectedStop != null && mSelectedStop.selected) {
            for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                if (marker.getData() instanceof Stop && mSelectedStop.id == ((Stop)marker.getData()).id) {
                    marker.setIcon(Storage.getInstance().isStopFavorite(mSelectedStop.id) ?
                            Util.getFavoriteStopIcon(getResources(), mSelectedStop.colors, false) :
                            Util.getStopIcon(getResources(), mSelectedStop.colors, false));
                    marker.hideInfoWindow();
                    break;
                }
            }
            mSelectedStop.selected = false;
            mSelectedStop = null;
        }
        if (mDataPlacement.getVisibility() == View.VISIBLE && !showInfoWindow) {
            hideDataPlacement();
        }
        mMap.setPadding(0, 0, 0, 0);
        mSelectedStop = null;
        mRoutesListFragment = null;
    }

    /**
     * Records the selection through FlurryHelper, then closes any earlier selection before opening
     * the new one.
     */
    public void selectStop(Stop stop) {
        FlurryHelper.stopSelected(stop.id, stop.name, stop.rtpiNumber);
        boolean stopSelected = false;
        if (mSelectedStop != null && mSelectedStop.selected) {
            deselectStop(false);
        }
        for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
            if (marker.getData() instanceof Stop && stop.id == ((Stop)marker.getData()).id) {
                selectStopMarker(marker);
                stopSelected = true;
                break;
            }
        }
        // No drawn marker carries this stop's id, so the stop is added as a selected item and
        // reclustered, and the panel opens without a marker click.
        if (!stopSelected) {
            stop.selected = true;
            mSelectedStop = stop;
            mClusterManager.addItem(stop);
            mClusterManager.cluster();
            showRoutesPanel(stop);
        }
    }

    /**
     * Returns to nearby mode. The map and items are cleared, the selection and panel are dropped,
     * and all route data is released. Nulling mSettedStops lets the subscribers update again.
     * Lists received through setData are cleared in place, so a caller still holding them sees
     * them emptied. The algorithm switches back on the next nearby update, and nearby stops are
     * then fetched around the camera target with the half-diagonal radius.
     */
    public void reset() {
        mMap.clear();
        mClusterManager.clearItems();
        mClusterManager.cluster();
        if (mSelectedStop != null) {
            mSelectedStop.selected = false;
            mSelectedStop = null;
            if (mDataPlacement.getVisibility() == View.VISIBLE) {
                hideDataPlacement();
            }
            mMap.setPadding(0, 0, 0, 0);
            mSelectedStop = null;
            mRoutesListFragment = null;
        }
        if (mStopsShown != null) {
            mStopsShown.clear();
            mStopsShown = null;
        }
        if (mSettedRoutes != null) {
            mSettedRoutes.clear();
            mSettedRoutes = null;
        }
        if (mSettedStops != null) {
            mSettedStops.clear();
            mSettedStops = null;
        }
        if (mSettedVehicles != null) {
            mSettedVehicles.clear();
            mSettedVehicles = null;
        }
        if (mSelectedRoutes != null) {
            mSelectedRoutes.clear();
            mSelectedRoutes = null;
        }
        LatLng position = mMap.getCameraPosition().target;
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        float[] res = new float[1];
        Location.distanceBetween(bounds.getCenter().latitude, bounds.getCenter().longitude, bounds.northeast.latitude, bounds.northeast.longitude, res);
        SubscribeController.getInstance().subscribe(mNearbyStopsSubscriber).forceUpdate(SubscribeType.NEARBY_STOPS, position.latitude,
                position.longitude, res[0]);
    }

    /**
     * Without a map, the data is stored for setup to replay and nothing is drawn.
     */
    public void setData(ArrayList<BusRoute> routes, List<Vehicle> vehicles, List<Stop> stops) {
        mSelectedRoutes = routes;
        mSettedStops = stops;
        if(mMap == null) {
            mSettedRoutes = routes;
            mSettedVehicles = vehicles;
            mCameraBounds = null;
            return;
        }
        // Route mode with a map: every item and overlay is replaced. The previous selection is
        // carried over by id, and a placeholder with id -1 stands for no selection.
        mClusterManager.clearItems();
        mMap.clear();
        Stop previousStop = mSelectedStop != null? mSelectedStop : new Stop(-1, "", 0, 0.0d, 0.0d);
        mSelectedStop = null;
        mCameraBounds = null;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (BusRoute route : routes) {
            for (String waypoint : route.waypoints) {
                List<LatLng> latLngs = PolyUtil.decode(waypoint);
                // Route colours carry no alpha, so full opacity is ORed in; 0x3366cc becomes
                // 0xff3366cc.
                mMap.addPolyline(new PolylineOptions().addAll(latLngs).color(0xff000000 | route.color));
                for (LatLng latLng : latLngs) {
                    boundsBuilder.include(latLng);
                }
            }
        }
        mCameraBounds = boundsBuilder.build();
        // Route mode clusters by distance; nearby updates switch back, but those are ignored while
        // mSettedStops is set.
        if (mSelectedAlgorithm == mIdentifierBasedAlgorithm) {
            mSelectedAlgorithm = mDistanceBasedAlgorithm;
            mClusterManager.setAlgorithm(mSelectedAlgorithm);
        }
        for (Stop stop : stops) {
            // A stop with the earlier selection's id becomes the selection again, and the panel
            // stays open.
            if(previousStop.id == stop.id) {
                mSelectedStop = stop;
                mSelectedStop.selected = true;
            }
            mClusterManager.addItem(stop);
        }
        mClusterManager.cluster();
        // The id > 0 test excludes the placeholder. The panel closes only when a real earlier
        // selection is missing from the new stops.
        if(previousStop.id > 0 && mSelectedStop == null) {
            if(mDataPlacement.getVisibility() == View.VISIBLE) {
                hideDataPlacement();
            }
            mMap.setPadding(0, 0, 0, 0);
        }
        if(mCameraBounds != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mCameraBounds, 20);
            mMap.animateCamera(update);
        }
    }

    /**
     * addRule with a single argument pins the map-type checkbox to the parent top. The panel then
     * slides down out of view and arrivals polling pauses.
     */
    private void hideDataPlacement() {
        ((RelativeLayout.LayoutParams) getView().findViewById(R.id.mapStateCheckBox).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mDataPlacement.setVisibility(View.GONE);
        mDataPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_down));
        if(mRoutesListFragment != null) {
            mRoutesListFragment.pauseUpdate();
        }
    }

    /**
     * Needs a set-up map.
     */
    public LatLng getCameraPosition() {
        return this.mMap.getCameraPosition().target;
    }

    public ArrayList<BusRoute> getSelectedPatterns() {
        // Routes last given to setData; null in nearby mode and after reset.
        return mSelectedRoutes;
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    /**
     * Returning null keeps the default info-window frame, which is then filled with the view from
     * getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null makes the map fall back to its default contents when the activity is gone
        // or finishing; otherwise the contents are the marker title in a Roboto-styled TextView.
        if(mActivity == null || mActivity.isFinishing()) {
            return null;
        }
        TextView tv = new TextView(mActivity);
        tv.setText(marker.getTitle());
        Util.setTypeface(mActivity, Util.TF_ROBOTO, tv);
        return tv;
    }
}
