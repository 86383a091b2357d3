/*
 * Keeps the app's current device location, falls back to a default point, and relays fused
 * location updates and Google API client callbacks. initialize() creates the single instance, and
 * getInstance() returns null until then. The constructor builds a GoogleApiClient for the location
 * API and seeds the location from the last known fix. connect() reconnects the client, and on
 * connection, updates are requested if fine or coarse permission is granted. Each update replaces
 * the stored location and is forwarded to every entry in mLocationListeners, and getLocation()
 * returns that location or the default.
 */
package com.eltedex.rtpi.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.eltedex.rtpi.DaoApplication;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {

    private static LocationHelper INSTANCE;
    /**
     * Default point that getLocation() uses until setDefaultCoordinates replaces it.
     */
    public static final double DEFAULT_LONGITUDE = -118.264002;
    public static final double DEFAULT_LATITUDE = 34.050814;
    /**
     * Used by createLocationRequest: updates are asked for every 20 s but accepted as often as
     * every 15 s.
     */
    public static final int INTERVAL = 20000; // in milliseconds => 20 sec
    public static final int FASTEST_INTERVAL = 15000; // in milliseconds => 15 sec

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLocation;
    private Location mDefaultLocation;
    private ArrayList<LocationListener> mLocationListeners = new ArrayList<>();
    /**
     * Checks permissions against the application's own package. It is used both at construction
     * and on connect.
     */
    private LocationRequester mDaoApplicationLocationRequester = new LocationRequester() {
        @Override
        public int checkPermission(String permissionName) {
            return DaoApplication.getAppContext()
                    .getPackageManager().checkPermission(permissionName,
                            DaoApplication.getAppContext().getPackageName());
        }
    };

    public interface LocationRequester {
        int checkPermission(String permissionName);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            for (LocationListener listener : mLocationListeners) {
                listener.onLocationChanged(location);
            }
        }
    };


    public static void initialize() {
        INSTANCE = new LocationHelper();
    }

    public static LocationHelper getInstance() {
        return INSTANCE;
    }

    private List<GoogleApiClient.OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();
    private List<GoogleApiClient.ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

    @SuppressLint({"MissingPermission"})
    private LocationHelper() {
        // Client failures are forwarded to every entry in connectionFailedListeners.
        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                for (GoogleApiClient.OnConnectionFailedListener c : connectionFailedListeners) {
                    c.onConnectionFailed(connectionResult);
                }
            }
        };
        // This local variable shadows the connectionCallbacks field, which is why the loops below
        // name LocationHelper.this.connectionCallbacks. Updates are started before the listeners
        // are told of the connection.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                if (canAccessLocation(mDaoApplicationLocationRequester)) {
                    startLocationUpdates();
                }
                for (GoogleApiClient.ConnectionCallbacks c : LocationHelper.this.connectionCallbacks) {
                    c.onConnected(connectionHint);
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
                for (GoogleApiClient.ConnectionCallbacks c : LocationHelper.this.connectionCallbacks) {
                    c.onConnectionSuspended(cause);
                }
            }
        };

        Context context = DaoApplication.getAppContext();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean hasPermission = canAccessLocation(mDaoApplicationLocationRequester);
        Location location = null;
        // Providers are tried in the order network, GPS, passive, and the first non-null last fix
        // is kept. With permission but no fix, an empty Location at 0,0 is stored, which
        // getLocation treats as absent. Without permission, mLocation stays null.
        if (hasPermission) {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    break;
                }
            }
            if (location == null) {
                location = new Location(LocationManager.PASSIVE_PROVIDER);
            }
        }
        mLocation = location;

        mDefaultLocation = new Location("");
        mDefaultLocation.setLatitude(DEFAULT_LATITUDE);
        mDefaultLocation.setLongitude(DEFAULT_LONGITUDE);
    }

    public void setDefaultCoordinates(double latitude, double longitude) {
        mDefaultLocation = new Location("");
        mDefaultLocation.setLatitude(latitude);
        mDefaultLocation.setLongitude(longitude);
    }

    /**
     * reconnect() closes any current connection and opens a new one, so onConnected runs again and
     * requests updates again.
     */
    public void connect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.reconnect();
        }
    }

    public void disconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public Location getLocation() {
        // A null location, or one at exactly 0,0, falls back to the default. For example, with no
        // permission mLocation stays null and callers get 34.050814, -118.264002.
        if (mLocation == null || (mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
            return mDefaultLocation;
        }

        return this.mLocation;
    }

    /**
     * Needs a connected client. onConnected checks the permission before calling this.
     */
    public void startLocationUpdates() {
        LocationServices.FusedLocationApi
                .requestLocationUpdates(mGoogleApiClient, createLocationRequest(), locationListener);
    }

    /**
     * Built once and reused for every request. The method is synchronized so concurrent first
     * calls do not build two requests.
     */
    protected synchronized LocationRequest createLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return mLocationRequest;
    }

    /**
     * Either fine or coarse permission being granted is enough.
     */
    public static boolean canAccessLocation(LocationRequester locationRequester) {
        return (locationRequester.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || locationRequester.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
