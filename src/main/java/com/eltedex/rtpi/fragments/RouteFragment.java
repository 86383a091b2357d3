/*
 * Shows one bus route pattern on a Google map: its polylines, its stops as cluster items and its
 * vehicles as flat bus markers, with a bottom panel that shows arrivals for the selected stop and
 * a panel for the selected bus. Route, vehicle and stop data come in through setData; while the
 * map is not ready they are kept in the mSetted* fields, and trySetUpMapIfNeeded, retried every
 * second from onViewCreated, replays them once the map exists. Live positions arrive through
 * onUpdate from SubscribeController, driven by a timer that forces a vehicle update every
 * UPDATE_PERIOD ms while resumed. Stop and vehicle selection share mSelectedStop,
 * mSelectedVehicleId and mSkipThisTime with the camera listener, which clears the bus selection
 * after any camera move the code did not start itself.
 */
package com.eltedex.rtpi.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidmapsextensions.AnimationSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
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
import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;
import com.eltedex.rtpi.tools.FlurryHelper;
import com.eltedex.rtpi.tools.NonClusteringAlgorithm;
import com.eltedex.rtpi.tools.StopRenderer;
import com.eltedex.rtpi.tools.Storage;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RouteFragment extends BaseFragment implements Subscriber<Vehicle>, 
GoogleMap.InfoWindowAdapter{

    /**
     * Milliseconds between forced vehicle refreshes; also the default duration of a marker move
     * animation in onUpdate.
     */
    private static final int UPDATE_PERIOD = 5000;
    private TimerTask mVehiclesUpdateTask;
    private Timer mTimer;
    private MapFragment mMapFragment;
    private GoogleMap mMap;
    private View mMapPlacement;
    private View mBusPlacement;
    /**
     * Vehicle markers only, in the order they were added; stop markers belong to mClusterManager.
     * Rebuilt by setData and extended by onUpdate.
     */
    private ArrayList<Marker> mMarkers;
    private Marker mSelectedVehicleMarker;
    /**
     * Id of the highlighted vehicle, or -1 for none; selectBus sets it before any marker exists so
     * that setData can highlight that vehicle later.
     */
    private int mSelectedVehicleId;
    /**
     * Set just before the code moves the camera itself, so that the next onCameraChange only
     * clears the flag instead of dropping the vehicle selection as it does after a user pan.
     */
    private boolean mSkipThisTime;
    private ImageElementView mAlertButton;
    private ImageElementView mFavoriteButton;
    private TextView mMilesCount;
    private TextView mStopName;
    private TextView mStopInfo;
    private TextView mBusName;
    private TextView mBusLastUpdate;
    private View mDataPlacement;
    private TimerTask mBusInfoUpdateTask;
    private Timer mBusInfoTimer;
    private ArrivalsListFragment mArrivalsFragment;
    private FragmentManager mFragmentManager;
    /**
     * Whether the MapFragment has been put into the layout at least once; onViewCreated uses it to
     * tell a first attach from a re-attach.
     */
    private boolean mapAttached = false;
    private Handler initMap = new Handler();

    /**
     * Data passed to setData before the map was ready; trySetUpMapIfNeeded replays it.
     * mSettedStops is also the fallback lookup in selectStop.
     */
    private List<Vehicle> mSettedVehicles;
    private List<Stop> mSettedStops;
    private Stop mSelectedStop;
    /**
     * Camera target asked for while mMap was still null; lookAt stores it and trySetUpMapIfNeeded
     * applies it.
     */
    private Location mLookAtLocation;
    private BusRoute mSettedRoute;
    private ClusterManager<Stop> mClusterManager;
    private View mNoVehiclesBanner;

    private Subscriber<Announcement> mAnnouncementsSubscriber;

    /**
     * Packs everything into the arguments bundle so the fragment can be rebuilt from it. The route
     * "id" later becomes the map container's view id, and id + 10000 the arrivals list container's
     * id, so route 42 uses views 42 and 10042. "vehicleId" is stored only for values above -1, so
     * later code tests for it with containsKey.
     */
    public static RouteFragment newInstance(Stop stop, Pattern pattern, int vehicleId, 
            @Nullable BusRoute busRoute,
            @Nullable ArrayList<Vehicle> vehicles, 
            @Nullable ArrayList<Stop> stops) {
        RouteFragment fragment = new RouteFragment();
        Bundle args = new Bundle();
        args.putString("route_name", pattern.name);
        args.putString("direction", pattern.direction);
        args.putInt("id", pattern.id);

        if (stop != null) {
            args.putParcelable("stop", stop);
            args.putString("stop_name", stop.name);
            args.putFloat("stop_distance", stop.miles);
        }

        // A negative vehicleId means no vehicle to frame and leaves the key out.
        if (vehicleId > -1) {
            args.putInt("vehicleId", vehicleId);
        }
        args.putParcelable("route", busRoute);
        args.putParcelableArrayList("vehicles", vehicles);		
        args.putParcelableArrayList("stops", stops);
        fragment.setArguments(args);
        return fragment;
    }

    public void initiateMapFragment() {
        mMapFragment = MapFragment.newInstance(new GoogleMapOptions());            
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_arrivals_map;
    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.action_bar_caption_back_stops;
    }

    @Override
    public CharSequence getActionBarTitle() {
        return getArguments().getString("route_name");
    }

    /**
     * Reads the pending data from the arguments, attaches the map, builds the stop panel, wires
     * the map type toggle and starts the map setup retry loop. On a second call the map container
     * is looked up by the route id it was given the first time, and a detached MapFragment is put
     * back with mMap cleared so setup runs again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mSettedRoute = (BusRoute) getArguments().getParcelable("route");
        mSettedVehicles = getArguments().getParcelableArrayList("vehicles");
        mSettedStops = getArguments().getParcelableArrayList("stops");

        mMapPlacement = v.findViewById(R.id.map_placement);
        if (mMapPlacement != null) {
            // Giving the container the route id lets the MapFragment transaction and
            // findFragmentById address it, and lets a recreated view be found by that id in the
            // else branch.
            mMapPlacement.setId(getArguments().getInt("id"));
        } else {
            mMapPlacement = v.findViewById(getArguments().getInt("id"));
        }
        // The map container stays invisible until trySetUpMapIfNeeded fades it in.
        if (mMap == null) {
            mMapPlacement.setVisibility(View.INVISIBLE);
        }
        if (!mapAttached)
        {
            if (mMapFragment == null) initiateMapFragment();
            // A commit after the activity has saved its state throws IllegalStateException; the
            // activity is then closed instead of showing a half-built screen.
            try {
                mActivity.getFragmentManager().beginTransaction()
                .replace(mMapPlacement.getId(), 
                        mMapFragment, 
                        "find_map_" + toString())
                        .commit();
            }
            catch (IllegalStateException e) {
                mLogger.e("Activity was closed before map shown");
                mActivity.finish();    
            }          
            // Set even when the commit failed, so later calls take the re-attach branch.
            mapAttached = true;
        }
        else if (mMapFragment != null && !mMapFragment.isAdded())
        {
            // The map of a re-added fragment is fetched again, so the old reference is dropped and
            // trySetUpMapIfNeeded rebuilds the cluster manager and listeners.
            mMap = null;
            mActivity.getFragmentManager().beginTransaction()
            .replace(mMapPlacement.getId(), 
                    mMapFragment, 
                    "find_map_" + toString())
                    .commit();
        }

        // The arrivals list container gets an id derived from the route id
        View listOnMapPlacement = v.findViewById(R.id.list_on_map_placement);
        if (listOnMapPlacement != null) {
            listOnMapPlacement.setId(getArguments().getInt("id") + 10000);
        }


        // The panel and its child views are only looked up and styled on the first call; later
        // calls keep the existing references and just redraw.
        if (mDataPlacement == null) {
            mDataPlacement = v.findViewById(R.id.data_placement);
            if (mDataPlacement.getVisibility()!= View.VISIBLE) {
                // Clearing the checkbox's ALIGN_PARENT_TOP rule moves the map type toggle when the
                // stop panel slides in; showArrivals does the same step.
                RelativeLayout.LayoutParams ln = (RelativeLayout.LayoutParams) getView().findViewById(R.id.mapStateCheckBox).getLayoutParams(); 
                ln.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0); 
                mDataPlacement.setVisibility(View.VISIBLE);
                mDataPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_up));
            }
            mDataPlacement.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());

            mAlertButton = (ImageElementView) mDataPlacement.findViewById(R.id.alert_button);
            mFavoriteButton = (ImageElementView) mDataPlacement.findViewById(R.id.favorite_button);
            mStopName = (TextView) mDataPlacement.findViewById(R.id.stop_name);
            mStopInfo = (TextView) mDataPlacement.findViewById(R.id.stop_info_button);
            mMilesCount = (TextView) mDataPlacement.findViewById(R.id.miles_count);

            Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(), 
                    Configuration.getInstance().getNavButtonsPressedColor(), 
                    PorterDuff.Mode.SRC_IN, 
                    mAlertButton, mFavoriteButton);

            initOnClickListener(mDataPlacement, mAlertButton, mFavoriteButton, mStopInfo);

            mStopInfo.setTextColor(Configuration.getInstance().getTertiaryTextColor());
            // setBackground exists only from API 16; older devices take the deprecated
            // setBackgroundDrawable path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mStopInfo.setBackground(Configuration.getInstance().getButtonBg());
            } else {
                mStopInfo.setBackgroundDrawable(Configuration.getInstance().getButtonBg());
            }
        } else {
            mDataPlacement.invalidate();
        }
        // Two images act as the visible face of a hidden checkbox: tapping the "off" image checks
        // it and the "on" image unchecks it, and the checkbox listener switches the map type.
        m_offState = (ImageElementView)v.findViewById(R.id.offStateImageElementView);
        m_onState = (ImageElementView)v.findViewById(R.id.onStateImageElementView);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.mapStateCheckBox);
        m_offState.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                checkBox.setChecked(true);
            }
        });

        m_onState.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                checkBox.setChecked(false);                
            }
        });

        Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(), 
                Configuration.getInstance().getNavButtonsColor(), 
                PorterDuff.Mode.SRC_IN, m_onState);            

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) 
            {
                if(checked){
                    switchToSatelliteView();
                } else {
                    switchToMapView();
                }                
            }
        }); 

        // Retry map setup every second until the map is available, while the fragment is attached
        initMap.postDelayed(new Runnable() { 
            @Override
            public void run() { 
                if (mActivity != null && !trySetUpMapIfNeeded()) initMap.postDelayed(this, 1000); 
            } 
        }, 1000);


        mFragmentManager = mActivity.getSupportFragmentManager();
        // A stop passed to newInstance opens with its arrivals shown; without one the panel is
        // hidden and setData frames the whole route instead.
        if (getArguments().containsKey("stop"))
        {
            mSelectedStop = (Stop) getArguments().getParcelable("stop");
            // mSelectedStop is set first so that setData can match this stop by identifier when
            // data arrives.
            showArrivals((Stop) getArguments().getParcelable("stop"), getArguments().getInt("id"));
        }
        else
        {
            mDataPlacement.setVisibility(View.GONE);
            mSelectedStop = null;
        }

        mNoVehiclesBanner = v.findViewById(R.id.no_vehicles_banner);
        mNoVehiclesBanner.setBackgroundColor(Configuration.getInstance().getNavButtonsColor());
        TextView messageTextView = (TextView) mNoVehiclesBanner.findViewById(R.id.message);
        messageTextView.setTextColor(Configuration.getInstance().getTertiaryTextColor());        

        mBusPlacement = v.findViewById(R.id.bus_info_placement);
        mBusName = (TextView) v.findViewById(R.id.bus_name);
        mBusLastUpdate = (TextView) v.findViewById(R.id.bus_updated);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBusPlacement.setBackground(Configuration.getInstance().getBusInfoBg());
        } else {
            mBusPlacement.setBackgroundDrawable(Configuration.getInstance().getBusInfoBg());
        }

        Util.setTypeface(mActivity, Util.TF_ROBOTO, mStopName, mStopInfo, mMilesCount, mBusName, mBusLastUpdate);
        // Keeps the Roboto face set just above and adds italic to it.
        mBusLastUpdate.setTypeface(mBusLastUpdate.getTypeface(), Typeface.ITALIC);
    }

    /**
     * Handles the stop panel buttons: favorite toggling, alert creation and the stop info menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.favorite_button:
            // The button's selected state is flipped first and then read back to decide whether to
            // add or remove the favorite.
            v.setSelected(!v.isSelected());
            if (v.isSelected())
            {
                Storage.getInstance().addFavoriteStop(mSelectedStop);
            }
            else
            {
                Storage.getInstance().removeFavoriteStop(mSelectedStop.id);
            }

            // Only a stop that is both set and marked selected has a marker to refresh; the
            // matching marker gets the favorite or plain selected icon and its info window is
            // shown again.
            if (mSelectedStop != null && mSelectedStop.selected && 
                    mClusterManager != null && 
                    mClusterManager.getMarkerCollection() != null) {
                Collection<Marker> markers = 
                        mClusterManager.getMarkerCollection().getMarkers();
                Marker marker;
                Iterator<Marker> markerIterator = markers.iterator();
                while (markerIterator.hasNext()) {
                    marker = markerIterator.next();
                    if (marker.getData() instanceof Stop && 
                            mSelectedStop.id == ((Stop) marker.getData()).id) {
                        marker.setIcon(
                                Storage.getInstance().isStopFavorite(mSelectedStop.id) ? 
                                        Util.getFavoriteStopIcon(getResources(), mSelectedStop.colors, true) :
                                            Util.getStopIcon(getResources(), mSelectedStop.colors, true));
                        marker.showInfoWindow();
                        break;
                    }
                }
            }

            break;
        case R.id.alert_button:
            // Without push permission the permission dialog is shown first and setAlert runs from
            // its positive action.
            if (!Storage.getInstance().getBoolean(Storage.CAN_PUSH_ALERTS)) {
                mActivity.showPushDialog(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setAlert();
                            }
                        }, null);
            } else {                    
                setAlert();
            }
            break;
        case R.id.stop_info_button:
            final Configuration config = Configuration.getInstance();
            // Both the SMS body and the call entry are built from format strings in Configuration
            // with the stop's rtpiNumber, formatted with Locale.US so digits are not localized.
            final String messageData = String.format(Locale.US, 
                    config.mTextMessageFormat,
                    mSelectedStop.rtpiNumber);
            final String messageNumber = config.mTextMessageNumber;

            final String phoneMessageCode = String.format(Locale.US, 
                    config.mPhoneMessageFormat,
                    mSelectedStop.rtpiNumber);
            final String phoneMessageNumber = config.mPhoneMessageNumber;

            final CharSequence[] availableActions = new CharSequence[] { 
                    getString(R.string.text_message_stop_info, 
                            messageData,
                            messageNumber),
                            phoneMessageCode };

            new AlertDialog.Builder(mActivity)
            .setTitle(R.string.more_stop_info)
            .setAdapter(
                    new ArrayAdapter<CharSequence>(
                            mActivity, 
                            R.layout.item_stop_info,
                            availableActions), 
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent i;
                                    // The index follows the order of availableActions: 0 opens an
                                    // SMS draft with the body prefilled, 1 places a call.
                                    switch (which) {
                                    case 0:
                                        i = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("sms:" + messageNumber));
                                        i.putExtra("sms_body", messageData);
                                        startActivity(i);
                                        break;
                                    case 1:
                                        i = new Intent(
                                                Intent.ACTION_CALL,
                                                Uri.parse("tel:" + phoneMessageNumber));
                                        startActivity(i);
                                        break;
                                    }
                                }
                            }).show();
            break;
        }
    }

    /**
     * Images that show the current map type; switchToSatelliteView and switchToMapView show one
     * and hide the other.
     */
    ImageElementView m_offState, m_onState; 

    /**
     * Asks for weekdays and then a time, and sends the chosen schedule to ApiCall.addAlert for the
     * selected stop on this route. The day names come from Locale.US "EEEE" formatting, starting
     * at Monday of the current week, so weekDays holds Monday to Sunday in English.
     */
    private void setAlert() {
        SimpleDateFormat df = new SimpleDateFormat("EEEE", Locale.US);
        final Calendar calendar = Calendar.getInstance();

        final String[] weekDays = new String[7];
        final boolean[] weekDaysSelection = new boolean[7];

        // Moving to Monday and adding one day per step gives seven consecutive names regardless of
        // today's weekday.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        for (int i = 0; i < 7; i++) {
            weekDays[i] = df.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        final AlertDialog daysDialog = new AlertDialog.Builder(mActivity)
        .setTitle(R.string.select_day)
        .setMultiChoiceItems(weekDays, null, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                weekDaysSelection[which] = isChecked;
            }
        })
        .setPositiveButton(R.string.next, null)
        .create();


        daysDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button b = daysDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        boolean somethingSelected = false;
                        final StringBuilder result = new StringBuilder();
                        // Checked days are joined upper-case with '|': Monday and Wednesday
                        // checked gives "MONDAY|WEDNESDAY|" and the deleteCharAt below removes the
                        // trailing bar.
                        for (int i = 0; i < weekDaysSelection.length; i++) {
                            if (weekDaysSelection[i]) {
                                somethingSelected = true;
                                result.append(weekDays[i].toUpperCase(Locale.US));
                                result.append('|');
                            }
                        }
                        // Leaving here keeps the day dialog open until at least one day is
                        // checked.
                        if (!somethingSelected) {
                            return;
                        }
                        result.deleteCharAt(result.length() - 1);                            

                        dialogInterface.dismiss();

                        // The picker starts at the current hour and minute, which the day changes
                        // on calendar did not alter, and uses a 12-hour layout because the last
                        // argument is false.
                        new TimePickerDialog(
                                mActivity, 
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(
                                            TimePicker view,
                                            int hour,
                                            int minutes) {
                                        ApiCall.addAlert(
                                                mSelectedStop.id, 
                                                getArguments().getInt("id"),
                                                result.toString(),
                                                hour,
                                                minutes,
                                                new SimpleResponseHandler() {

                                                    @Override
                                                    public void success(JSONObject response) {}

                                                    @Override
                                                    public void fail(String errorMessage) {
                                                        // The failure callback can arrive after the fragment
                                                        // lost its activity, where getString and toasts
                                                        // cannot run.
                                                        if (mActivity == null) return; 
                                                        makeToast(getString(R.string.alert_creation_error));
                                                    }
                                                });
                                        dialogInterface.dismiss();
                                    }
                                }, 
                                calendar.get(Calendar.HOUR_OF_DAY), 
                                calendar.get(Calendar.MINUTE), 
                                false).show();
                    }
                });
            }
        });

        daysDialog.show();
    }


    /**
     * Returns true once the map is available and wired up. onViewCreated keeps retrying every
     * second while this returns false and the fragment is attached.
     */
    private boolean trySetUpMapIfNeeded() {

        // Setup runs once per map instance: the MapFragment is looked up in the container, and its
        // extended map, once non-null, gets a cluster manager and the click and camera listeners,
        // then receives any pending data and camera target.
        if (mMap == null) {
            if (mActivity == null) {
                return false;
            }
            MapFragment mapFragment = (MapFragment) mActivity.getFragmentManager().findFragmentById(mMapPlacement.getId());
            if (mapFragment == null) {                
                return false;
            }
            mMap = mapFragment.getExtendedMap();                
            if (mMap != null) {                        
                mClusterManager = new ClusterManager<Stop>(mActivity, mMap);
                // NonClusteringAlgorithm with StopRenderer draws stops as individual markers
                // through the cluster machinery.
                mClusterManager.setAlgorithm(new NonClusteringAlgorithm<Stop>());
                mClusterManager.setRenderer(new StopRenderer(mActivity, mMap, mClusterManager));
                mClusterManager.setOnClusterItemClickListener(
                        new ClusterManager.OnClusterItemClickListener<Stop>(){                                
                            @Override
                            public boolean onClusterItemClick(Stop item) {
                                // The stop is flagged and reclustered before selectStop so the
                                // renderer can draw it with its selected look.
                                item.selected = true;
                                mClusterManager.cluster();
                                selectStop(item);
                                return false;
                            }
                        });
                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Stop>(){
                    @Override
                    public boolean onClusterClick(Cluster<Stop> cluster) {
                        // Frames all stops of a tapped cluster, padding 20 px, and reports the
                        // click as consumed.
                        LatLngBounds bounds = null;
                        Stop item;
                        Collection<Stop> items = cluster.getItems();
                        Iterator<Stop> itemIterator = items.iterator();
                        while(itemIterator.hasNext()) {
                            item = itemIterator.next();
                            if (bounds == null) {
                                bounds = new LatLngBounds(item.getPosition(), item.getPosition());
                            } else {
                                bounds = bounds.including(item.getPosition());
                            }
                        }
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                        return true;
                    }
                });

                // If the stop panel is already up, the bottom 3/8 of the map is padded off: a 1600
                // px tall container gets 600 px.
                if (mDataPlacement.getVisibility() == View.VISIBLE) {
                    mMap.setPadding(0, 0, 0, mMapPlacement.getHeight() * 3 / 8);
                }
                if (mSettedRoute != null) {
                    setData(mSettedRoute, mSettedVehicles, mSettedStops);                    
                }
                if (mMapPlacement.getVisibility() == View.INVISIBLE) {
                	mMapPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
                	mMapPlacement.setVisibility(View.VISIBLE);
                }                    

                // Vehicle markers are handled here and clear any stop selection; every other
                // marker goes to the cluster manager, which owns the stop markers.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {                        

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker.getData() instanceof Vehicle) {
                            deselectStop(false);                                
                            mSelectedVehicleId = ((Vehicle) marker.getData()).id;
                            selectVehicleMarker(marker, -1);
                            return false;
                        }

                        return mClusterManager.onMarkerClick(marker);
                    }
                });

                // A tap on empty map clears both the stop and the vehicle selection.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (mSelectedStop != null && mSelectedStop.selected) {
                            deselectStop(false);
                        } 
                        selectBus(-1, -1);     
                    }
                });
                mMap.setOnCameraChangeListener(onCameraChangeListener);
                mMap.setInfoWindowAdapter(this);
                if (mLookAtLocation != null) {
                    lookAt(mLookAtLocation);
                }
                return true;
            }
            return false;
        } else {
        	// With the map already set up there is nothing to wire; only a still invisible
        	// container is faded in.
        	if (mMapPlacement.getVisibility() == View.INVISIBLE) {
        		mMapPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
        		mMapPlacement.setVisibility(View.VISIBLE);
        	} 
        	return true;
        }    	
    }

    /**
     * Forwards every camera change to the cluster manager. A move started by the code is
     * recognised by mSkipThisTime and only clears the flag; any other move resets the selected bus
     * icon, sets the id to -1, hides the bus panel through updateVehicleInfo and clears the bus
     * highlight in the arrivals list.
     */
    private GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            mClusterManager.onCameraChange(cameraPosition);
            if (mSkipThisTime) {
                mSkipThisTime = false;  
            } else {                    
                if (mSelectedVehicleMarker != null) {
                    mSelectedVehicleMarker.setIcon(Util.getBusIcon(getResources(), false));
                    mSelectedVehicleId = -1;
                    updateVehicleInfo();
                }
                if (mArrivalsFragment != null) {
                    mArrivalsFragment.selectBus(-1, -1);
                }
            }
        }
    };


    /**
     * Redraws the whole route: polylines, deduplicated stops and vehicle markers, restores the
     * stop and vehicle selections, starts the vehicle refresh timer and moves the camera. With no
     * map yet it only stores the data, and trySetUpMapIfNeeded calls it again later.
     */
    public void setData(BusRoute route, List<Vehicle> vehicles, List<Stop> stops) {

        mActivity.hideLoadingDialog(); 
        
        // The no-vehicles banner reflects the data even when the map is not ready yet.
        if (vehicles == null || 
                vehicles.size() == 0) {
            mNoVehiclesBanner.setVisibility(View.VISIBLE);
            
        } else {
            mNoVehiclesBanner.setVisibility(View.INVISIBLE);
        }

        if (mMap == null) {
            mSettedRoute = route;
            mSettedVehicles = vehicles;
            mSettedStops = stops;
            return;
        }

        // clear() drops every marker and polyline, so the marker list and the cluster items are
        // emptied to match and rebuilt below.
        mMap.clear();
        mClusterManager.clearItems();


        Vehicle vehicle;
        if (mMarkers == null) {
            mMarkers = new ArrayList<Marker>();
        } else {
            mMarkers.clear();
        }

        // The previously selected stop is kept only to find its replacement in the new list; a
        // placeholder lets the loop compare without a null check, and mSelectedStop stays null
        // unless a match is found.
        Stop selectedStop;
        if (mSelectedStop != null) {
            selectedStop = mSelectedStop;
        } else {
            selectedStop = new Stop(-1, "", 0, 0.0, 0.0);
        }

        mSelectedStop = null;
        LatLngBounds bounds = null;
        LatLng point;
        // The route is framed only when no stop was given; once selectStop stores a stop in the
        // arguments, later calls skip framing too.
        boolean findBounds = !getArguments().containsKey("stop");
        if (route.waypoints.size() > 0) {
            mLogger.d("Route name: " + route.name + " ");
            ArrayList<String> encodedWaypoints = route.waypoints;
            int size = encodedWaypoints.size();
            for (int i=0; i < size; i++) {
                List<LatLng> decodedPath = PolyUtil.decode(route.waypoints.get(i));
                // OR-ing 0xff000000 forces a fully opaque line: a color of 0x3366cc is drawn as
                // 0xff3366cc.
                mMap.addPolyline(new PolylineOptions()
                .addAll(decodedPath)
                .color(route.color | 0xff000000));

                if (findBounds) {
                    int decodedPathSize = decodedPath.size();
                    for (int j = 0; j < decodedPathSize; j++) {
                        point = decodedPath.get(j); 
                        if (bounds == null) {
                            bounds = new LatLngBounds(point, point); 
                        } else {
                            bounds = bounds.including(point);    
                        }
                    }
                }
            }
        }

        Stop stop;

        int m = stops.size();
        // Stops are added once per identifier, so a stop repeated in the list gets one marker; the
        // selected match is still taken from every entry.
        HashSet<Object> identifiers = new HashSet<Object>();
        for (int l = 0; l < m; l++) {
            stop = stops.get(l);
            if (selectedStop.identifier == stop.identifier) {
                mSelectedStop = stop;
                mSelectedStop.selected = true;
            }

            if (identifiers.add(stop.identifier)) {
                mClusterManager.addItem(stop);
            }
        }

        mClusterManager.cluster();

        // A real stop was selected before but is missing from the new list, so the panel slides
        // away and the map padding is removed.
        if (selectedStop.id > 0 && mSelectedStop == null) {
            if (mDataPlacement.getVisibility() == View.VISIBLE) {
                mDataPlacement.setVisibility(View.GONE);
                mDataPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_down));
            }
            mMap.setPadding(0, 0, 0, 0);
        }

        if (vehicles != null) {
            m = vehicles.size();
            for (int k = 0; k < m; k++) {
                vehicle = vehicles.get(k);                    
                // The vehicle whose id matches mSelectedVehicleId gets the selected bus icon and
                // becomes mSelectedVehicleMarker.
                boolean selected = vehicle.id == mSelectedVehicleId;

                Marker marker = mMap.addMarker(new MarkerOptions()
                .icon(Util.getBusIcon(getResources(), selected))                            
                .position(new LatLng(vehicle.lat, vehicle.lng))
                .anchor(0.5f, 0.5f)
                .flat(true)
                .data(vehicle));
                mMarkers.add(marker);
                if (selected) {
                    mSelectedVehicleMarker = marker;
                }
            }
            // The vehicle timer is first scheduled here, after the first drawn data, with both its
            // first run and its period at UPDATE_PERIOD; it needs the task created in onResume.
            if (mTimer == null && mVehiclesUpdateTask != null) {
                mTimer = new Timer();
                mTimer.schedule(mVehiclesUpdateTask, UPDATE_PERIOD, UPDATE_PERIOD);
            }
        }
        // Camera choice, in order: frame the selected bus (with the stop if any), else show the
        // selected stop, else fit the whole route with 20 px padding.
        if (mSelectedVehicleMarker != null) {
            mSkipThisTime = true;
            selectBus(mSelectedVehicleId, -1);
        } else if (mSelectedStop != null) {
            Vehicle busVehicle = null;                
            // The vehicle from newInstance is searched in the stored vehicles; busVehicle is reset
            // after each miss so it ends null when no id matches. The key is removed so only the
            // first draw frames bus and stop together.
            if (getArguments().containsKey("vehicleId")) {
                int vehicleId = getArguments().getInt("vehicleId");

                if (mSettedVehicles != null && mSettedVehicles.size() > 0) {                    
                    m = mSettedVehicles.size();
                    for (int j = 0; j < m; j++) {
                        busVehicle = mSettedVehicles.get(j);                        
                        if (busVehicle.id == vehicleId) {
                            break;
                        }
                        busVehicle = null;
                    }                    
                }
                getArguments().remove("vehicleId");
            }
            if (busVehicle != null) {
                LatLng busPoint = new LatLng(busVehicle.lat, busVehicle.lng);
                bounds = new LatLngBounds(busPoint, busPoint);
                LatLng stopPoint = new LatLng(mSelectedStop.lat, mSelectedStop.lng);
                bounds = bounds.including(stopPoint);
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                // The bounds update waits for the map to finish loading, and frames bus and stop
                // with 50 px padding.
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mMap.moveCamera(cameraUpdate);
                    }
                });
            } else {
                Location location = new Location("");                    
                location.setLatitude(mSelectedStop.lat);
                location.setLongitude(mSelectedStop.lng);
                lookAt(location);                    
            }
        } else if (bounds != null) {
            final CameraUpdate cameraUpdate = 
                    CameraUpdateFactory.newLatLngBounds(bounds, 20);
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Marks a rendered stop marker as selected, using the favorite icon or the configured selected
     * stop color, shows its title and opens its arrivals.
     */
    public void selectStopMarker(Marker marker) {
        Stop stop = (Stop) marker.getData();
        marker.setIcon(
                Storage.getInstance().isStopFavorite(stop.id) ? 
                        Util.getFavoriteStopIcon(getResources(), stop.colors, true) :
                            Util.getStopIcon(getResources(), Configuration.getInstance().getSelectedStopColor(), true));
        marker.showInfoWindow();

        mSelectedStop = stop;                
        mSelectedStop.selected = true;
        showArrivals(stop, getArguments().getInt("id"));
    }

    /**
     * Clears the stop selection: restores the marker's unselected icon and hides its info window,
     * hides the panel unless doNotMoveUp is set, removes the map padding and drops the arrivals
     * fragment after pausing it. selectStop passes true so switching between stops does not slide
     * the panel out and back in.
     */
    public void deselectStop(boolean doNotMoveUp)
    {
        if (mSelectedStop != null && mSelectedStop.selected) {
            Collection<Marker> markers = mClusterManager.getMarkerCollection().getMarkers();
            Marker marker;
            Iterator<Marker> markerIterator = markers.iterator();
            while (markerIterator.hasNext()) {
                marker = markerIterator.next();
                if (marker.getData() instanceof Stop && mSelectedStop.id == ((Stop) marker.getData()).id) {
                    marker.setIcon(
                            Storage.getInstance().isStopFavorite(mSelectedStop.id) ? 
                                    Util.getFavoriteStopIcon(getResources(), mSelectedStop.colors, false) :
                                        Util.getStopIcon(getResources(), mSelectedStop.colors, false));
                    marker.hideInfoWindow();
                    break;
                }
            }
            mSelectedStop.selected = false;
            mSelectedStop = null;
        }
        if (mDataPlacement.getVisibility() == View.VISIBLE && !doNotMoveUp)
        {
            mDataPlacement.setVisibility(View.GONE);
            mDataPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_down));            
        }

        mMap.setPadding(0, 0, 0, 0);
        mSelectedStop = null;
        if (mArrivalsFragment != null)
        {
            mArrivalsFragment.onPause();
            mArrivalsFragment = null;

        }
    }

    /**
     * Selects a stop from a cluster item tap: logs it, clears any previous stop without hiding the
     * panel, and marks the stop's marker. When no rendered marker carries the stop, it is taken
     * from mSettedStops, flagged and reclustered so the renderer can show it. The stop is stored
     * in the arguments, and the camera zooms to it.
     */
    public void selectStop(Stop stop)
    {
        FlurryHelper.stopSelected(stop.id, stop.name, stop.rtpiNumber, getArguments().getInt("id"));
        if (mSelectedStop != null && mSelectedStop.selected) deselectStop(true);

        Collection<Marker> markers = mClusterManager.getMarkerCollection().getMarkers();
        Marker marker;
        boolean stopFound = false;
        Iterator<Marker> markerIterator = markers.iterator();
        while (markerIterator.hasNext()) {
            marker = markerIterator.next();
            if (marker.getData() instanceof Stop && stop.id == ((Stop) marker.getData()).id) {
                selectStopMarker(marker);
                stopFound = true;
                break;
            }
        }
        if (!stopFound) {
            Stop item;
            int m = mSettedStops.size();
            for(int i=0; i<m; i++) {
                item = mSettedStops.get(i);

                if (item.id == stop.id) {
                    item.selected = true;
                    mSelectedStop = item;
                    showArrivals(stop, getArguments().getInt("id"));
                    mClusterManager.cluster();
                    break;
                }            
            }
        }
        // Storing the stop here makes later setData calls skip route framing and match this stop
        // again.
        getArguments().putParcelable("stop", stop);

        Location l = new Location("");                    
        l.setLatitude(stop.lat);
        l.setLongitude(stop.lng);
        lookAt(l);
    }

    /**
     * Fills and shows the bus panel for the selected vehicle, or hides it when none is selected.
     * The time since the vehicle last moved picks the rounding unit: 90 seconds is under an hour,
     * so minute resolution and text such as "1 minute ago".
     */
    private void updateVehicleInfo() {
        if (mSelectedVehicleMarker != null && mSelectedVehicleId != -1) {
            Vehicle vehicle = (Vehicle) mSelectedVehicleMarker.getData();
            mBusName.setText(getString(R.string.bus_no, vehicle.name));

            if (vehicle.lastChangeTime > 0) {
                long now = System.currentTimeMillis();
                long diff = now - vehicle.lastChangeTime;
                long resolution;
                if (diff < DateUtils.MINUTE_IN_MILLIS) {
                    resolution = DateUtils.SECOND_IN_MILLIS;
                } else if (diff < DateUtils.HOUR_IN_MILLIS) {
                    resolution = DateUtils.MINUTE_IN_MILLIS;
                } else if (diff < DateUtils.DAY_IN_MILLIS) {
                    resolution = DateUtils.HOUR_IN_MILLIS;
                } else if (diff < DateUtils.WEEK_IN_MILLIS) {
                    resolution = DateUtils.DAY_IN_MILLIS;
                } else {
                    resolution = DateUtils.WEEK_IN_MILLIS;
                }

                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(vehicle.lastChangeTime, now, resolution, 0);
                mBusLastUpdate.setText(getString(R.string.bus_updated, relativeDate));
            } else {
                mBusLastUpdate.setText(R.string.bus_updated_unknown);
            }

            // The refresh timer is started only when the panel goes from hidden to visible, so at
            // most one runs; its task runs off the UI thread and posts back to it.
            if (mBusPlacement.getVisibility() != View.VISIBLE) {
                mBusPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
                mBusPlacement.setVisibility(View.VISIBLE);
                // Refresh the "last updated" text every second while the bus info is shown
                mBusInfoUpdateTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (mActivity == null) return;
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateVehicleInfo();
                            }
                        });
                    }
                };
                mBusInfoTimer = new Timer();
                mBusInfoTimer.schedule(mBusInfoUpdateTask, 1000, 1000);
            }
        } else {
            // Hiding the panel also stops its refresh timer.
            if (mBusPlacement.getVisibility() == View.VISIBLE) {
                mBusPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out));
                mBusPlacement.setVisibility(View.INVISIBLE);
                if (mBusInfoUpdateTask != null) {
                    mBusInfoUpdateTask.cancel();
                    mBusInfoTimer.cancel();
                    mBusInfoUpdateTask = null;
                    mBusInfoTimer = null;
                }
            }
        }
    }

    /**
     * Moves the selected look to the given marker, passes the vehicle id and list position to the
     * arrivals list, and sets mSkipThisTime so the following camera change keeps the selection.
     */
    private void selectVehicleMarker(Marker marker, int position) {
        if (mSelectedVehicleMarker != null) {
            mSelectedVehicleMarker.setIcon(Util.getBusIcon(getResources(), false));
        }
        marker.setIcon(Util.getBusIcon(getResources(), true));
        if (mArrivalsFragment != null)
        {
            mArrivalsFragment.selectBus(((Vehicle) marker.getData()).id, position);
        }
        mSelectedVehicleMarker = marker;
        mSkipThisTime = true;
        updateVehicleInfo();
    }

    /**
     * Selects the vehicle with the given id, or clears the selection for -1 (no marker then
     * matches). The id is stored even with no markers yet so setData can apply it later.
     */
    public void selectBus(int id, int position) {
        mSelectedVehicleId = id;
        if (mMarkers == null) return;
        if (mSelectedVehicleMarker != null) {
            mSelectedVehicleMarker.setIcon(Util.getBusIcon(getResources(), false));
            mSelectedVehicleMarker = null;
        }
        updateVehicleInfo();

        Marker marker;
        Vehicle vehicle;
        int m = mMarkers.size();
        for(int i=0; i<m; i++) {
            marker = mMarkers.get(i);
            Object data = marker.getData();
            if (data instanceof Vehicle) {                    
                vehicle =  (Vehicle) data;
                if (vehicle.id == id) {
                    selectVehicleMarker(marker, position);
                    LatLngBounds.Builder b = new LatLngBounds.Builder();
                    b.include(new LatLng(vehicle.lat, vehicle.lng));
                    // The camera frames the vehicle, and mSelectedStop with it when a stop is
                    // selected.
                    if (mSelectedStop != null) {
                        b.include(new LatLng(mSelectedStop.lat, mSelectedStop.lng));
                    }
                    LatLngBounds bounds = b.build();
                    // The target size is the map container minus twice the bus panel height, with
                    // 50 px padding: a 1080 x 1600 container and a 200 px panel give a 1080 x 1200
                    // area.
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mMapPlacement.getWidth(), mMapPlacement.getHeight() - mBusPlacement.getHeight() * 2 , 50);
                    mSkipThisTime = true;
                    // A cancelled animation clears the flag so the next camera change counts as
                    // user driven.
                    mMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            mSkipThisTime = false;
                        }

                        @Override
                        public void onFinish() {
                            mSkipThisTime = true;
                        }
                    });
                    mSkipThisTime = true;
                    break;
                }
            }
        }
    }

    /**
     * Back first clears a selected stop; otherwise, when there is no fragment to go back to, it
     * opens MainActivity. Returns true when it handled the press.
     */
    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        if (mSelectedStop != null && mSelectedStop.selected)
        {
            deselectStop(false);
            return true;
        }
        else if (!hasBackFragment())
        {
            startActivity(new Intent(getActivity(), MainActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Zooms to level 18 at the location, or keeps it for trySetUpMapIfNeeded while the map does
     * not exist yet.
     */
    public void lookAt(Location location)
    {
        if (mMap != null) {            
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18);
            mMap.animateCamera(cameraUpdate);
            mLookAtLocation = null;
        } else {
            mLookAtLocation = location;
        }
    }

    public int getRouteId() {
        return getArguments().getInt("id");
    }

    /**
     * Shows the stop panel and puts a new ArrivalsListFragment for the stop into the container
     * whose id is the route id plus 10000. commitAllowingStateLoss lets this run even after the
     * activity saved its state.
     */
    public void showArrivals(Stop stop, int routeId)
    {

        if (mActivity == null) return;
        if (mMap != null) {
            mMap.setPadding(0, 0, 0, mMapPlacement.getHeight() * 3 / 8);
        }
        mFavoriteButton.setSelected(Storage.getInstance().isStopFavorite(stop.id));
        if (mDataPlacement.getVisibility() != View.VISIBLE) {
            RelativeLayout.LayoutParams ln = (RelativeLayout.LayoutParams) getView().findViewById(R.id.mapStateCheckBox).getLayoutParams(); 
            ln.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            mDataPlacement.setVisibility(View.VISIBLE);
            mDataPlacement.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_up));
        }
        mFavoriteButton.setVisibility(View.VISIBLE);
        mAlertButton.setVisibility(View.VISIBLE);

        mStopName.setText(stop.name);
        // Shows the stop number with a hash, e.g. rtpiNumber 1234 gives "#1234".
        mStopInfo.setText(String.format(Locale.US, "#%d",stop.rtpiNumber));
        mMilesCount.setVisibility(View.INVISIBLE);
        mArrivalsFragment = ArrivalsListFragment.newInstance(stop, routeId);
        mFragmentManager.beginTransaction().replace(getArguments().getInt("id") + 10000, 
                mArrivalsFragment, 
                "arrival_list_on_map").commitAllowingStateLoss();
    }

    /**
     * Returns -1 when no stop is selected.
     */
    public int getStopId() {
        return mSelectedStop != null ? mSelectedStop.id : -1;
    }

    /**
     * Stops all periodic work and subscriptions while paused and hides every vehicle marker.
     * Hidden markers make the first onUpdate after resuming place them directly instead of
     * animating from an old position.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mArrivalsFragment != null) {
            mArrivalsFragment.onPause();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mVehiclesUpdateTask.cancel();
        }
        // A cancelled TimerTask cannot be scheduled again, so onResume builds a new one.
        mVehiclesUpdateTask = null;
        // The bus panel's one-second timer stops with the panel hidden; updateVehicleInfo in
        // onResume shows both again while a vehicle is selected.
        if (mBusInfoUpdateTask != null) {
            mBusInfoUpdateTask.cancel();
            mBusInfoTimer.cancel();
            mBusInfoUpdateTask = null;
            mBusInfoTimer = null;
            mBusPlacement.setVisibility(View.INVISIBLE);
        }
        SubscribeController.getInstance()                
        .unsubscribe(this)
        .unsubscribe(mAnnouncementsSubscriber);
        if (mMarkers != null) {
            int m = mMarkers.size();
            for (int i = 0; i < m; i++) {
                mMarkers.get(i).setVisible(false);
            }
        }
    }


    /**
     * Creates a new vehicle refresh task, subscribes to vehicle and announcement updates for this
     * route and forces an announcement fetch. The timer is restarted here, with no initial delay,
     * only if setData had started one earlier; otherwise setData starts it when data arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        mVehiclesUpdateTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the update it forces reaches onUpdate through
                // SubscribeController.
                SubscribeController.getInstance()
                .forceUpdate(SubscribeType.ROUTE_VEHICLE, 
                        getArguments().getInt("id"));
            }
        };
        // The announcement subscriber is built once and reused, so onPause can unsubscribe the
        // same object.
        if (mAnnouncementsSubscriber == null) {
            mAnnouncementsSubscriber = new Subscriber<Announcement>() {
                @Override
                public int getExtra() {
                    return getArguments().getInt("id");
                }

                @Override
                public void onUpdate(List<Announcement> list) {
                    mLogger.d("Received route announcements");
                    mActivity.setRouteAnnouncementData(list);
                }

                @Override
                public int getType() {
                    return SubscribeType.ANNOUNCEMENTS;
                }
            };
        }
        SubscribeController.getInstance()
        .subscribe(this)
        .subscribe(mAnnouncementsSubscriber)
        .forceUpdate(SubscribeType.ANNOUNCEMENTS, 
                getArguments().getInt("id"));
        if (mTimer != null) {
            mTimer = new Timer();
            mTimer.schedule(mVehiclesUpdateTask, 0, UPDATE_PERIOD);
        }
        // Brings the bus panel and its timer back when a vehicle is still selected.
        updateVehicleInfo();
    }

    /**
     * Together with getExtra, this tells SubscribeController that this fragment wants vehicle
     * updates for this route id.
     */
    @Override
    public int getType() {
        return SubscribeType.ROUTE_VEHICLE;
    }

    @Override
    public int getExtra() {
        return getArguments().getInt("id");
    }

    /**
     * Applies a vehicle update to the markers: a known vehicle that moved has its marker's data
     * updated in place, rotated and moved, and a vehicle with no marker gets a new unselected one.
     * Vehicles missing from the list keep their markers.
     */
    @Override
    public void onUpdate(List<Vehicle> list) {
        if (mMarkers == null) return;
        Marker marker;
        int markerIndex;
        boolean gotMarker;
        Vehicle vehicleToCheck;
        AnimationSettings animationSettings = new AnimationSettings();
        animationSettings.duration(UPDATE_PERIOD);
        Vehicle vehicle;
        long currentTimeMillis = System.currentTimeMillis();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            vehicle = list.get(i);

            gotMarker = false;
            int markerSize = mMarkers.size();
            for (markerIndex = 0; markerIndex < markerSize; markerIndex++) {                            
                marker = mMarkers.get(markerIndex);
                if (marker.getData() instanceof Vehicle) {
                    vehicleToCheck = (Vehicle) marker.getData();
                    if (vehicleToCheck.id == vehicle.id) {                                    
                        double angle = 0;
                        if (vehicleToCheck.lat != vehicle.lat || vehicleToCheck.lng != vehicle.lng) {                                    
                            int diff;
                            // The animation length is the time since this vehicle last moved, 2 ms
                            // when it never moved before, and at least 1 ms; the same length is
                            // used for the follow camera below.
                            if (vehicleToCheck.lastChangeTime == 0) {
                                diff = 2;
                            } else {
                                diff = (int) (currentTimeMillis - vehicleToCheck.lastChangeTime);
                            }
                            if (diff <= 0) {
                                diff = 1;
                            }
                            vehicleToCheck.lastChangeTime = currentTimeMillis;
                            // Heading from the old position to the new one. Moving north from
                            // (0,0) to (1,0): getAngleTwoPoint gives 90, angle is 270, and the
                            // rotation becomes 270 + 90 + 40 = 400 degrees.
                            angle = 360 - getAngleTwoPoint(new LatLng(vehicle.lat, vehicle.lng), new LatLng(vehicleToCheck.lat,
                                    vehicleToCheck.lng));
                            marker.setFlat(true);
                            vehicleToCheck.lat = vehicle.lat;
                            vehicleToCheck.lng = vehicle.lng;
                            if (angle != 0) {
                                marker.setRotation((float) angle + 90);
                                marker.setRotation(marker.getRotation() + 40f);
                            }

                            // Visible markers glide to the new spot; markers hidden by onPause
                            // jump there and are shown again.
                            if (marker.isVisible()) {
                                animationSettings.duration(diff);
                                marker.animatePosition(new LatLng(vehicleToCheck.lat, vehicleToCheck.lng), animationSettings);
                            } else {
                                marker.setPosition(new LatLng(vehicleToCheck.lat, vehicleToCheck.lng));
                                marker.setVisible(true);
                            }

                            CameraUpdate cameraUpdate;
                            // The camera follows the selected bus only while no stop is selected,
                            // and sets mSkipThisTime so this move keeps the selection.
                            if (vehicleToCheck.id == mSelectedVehicleId && mSelectedStop == null) {
                                mSkipThisTime = true;
                                cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(vehicleToCheck.lat, vehicleToCheck.lng),
                                        18);

                                mMap.animateCamera(cameraUpdate, diff, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        mSkipThisTime = false;
                                    }

                                    @Override
                                    public void onFinish() {
                                        mSkipThisTime = true;
                                    }
                                });
                            }
                        }                                                

                        gotMarker = true;
                        break;
                    }
                }
            }

            if (!gotMarker) {
                marker = mMap.addMarker(new MarkerOptions()
                .icon(Util.getBusIcon(getResources(), false))
                .position(new LatLng(vehicle.lat, vehicle.lng)).anchor(0.5f, 0.5f).flat(true)
                .data(vehicle));
                mMarkers.add(marker);
            }

        }
    }

    /**
     * Returns the direction from s to f in degrees within 0..360: atan2 of the latitude and
     * longitude differences gives the angle from f to s, and adding 180 turns it around. For f =
     * (0,0) and s = (1,0) this is 90 + 180 = 270.
     */
    public static double getAngleTwoPoint(LatLng f, LatLng s) {
        double angle = (Math.toDegrees(Math.atan2((s.latitude - f.latitude), (s.longitude - f.longitude))) + 360) % 360;
        angle = (angle + 180) % 360;
        return angle; 
    }

    /**
     * Returning null keeps the default info window frame; only its contents are customised below.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if(isDetached()){
            return null;
        }
        Object data = marker.getData();
        // Vehicle markers get no custom contents; stop markers show their title in a Roboto
        // TextView.
        if (data instanceof Vehicle) {
            return null;
        }
        TextView v = new TextView(mActivity);
        v.setText(marker.getTitle());
        Util.setTypeface(mActivity, Util.TF_ROBOTO, v);
        return v;
    }

    /**
     * Does nothing while the map is not ready, leaving the toggle images as they were.
     */
    public void switchToSatelliteView() {
        if (mMap != null) {
            m_offState.setVisibility(View.GONE);
            m_onState.setVisibility(View.VISIBLE);
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    public void switchToMapView() {
        if (mMap != null) {
            m_offState.setVisibility(View.VISIBLE);
            m_onState.setVisibility(View.GONE); 
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);        
        }
    }
}
