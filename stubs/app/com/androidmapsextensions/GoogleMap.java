// Stand-in for Android Maps Extensions' GoogleMap (over the Google Maps Android API); draws
// nothing but a plain background. It keeps the camera, padding, map type and markers,
// moves the camera at once (an animation ends as it starts; the listener hears of it after the
// call), and turns taps on its view into marker or map clicks.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    // World width at zoom 0 in dp, and how far from a marker's anchor a tap still hits it.
    private static final int TILE_SIZE_DP = 256;
    private static final int TOUCH_RADIUS_DP = 24;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private final Rect mPadding = new Rect();
    private int mMapType;
    private boolean mLoaded;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapLoadedCallback mMapLoadedCallback;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(Context context) {
        mView = new MapView(context);
        setMapType(MAP_TYPE_NORMAL);
    }

    View getMapView() {
        return mView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public void clear() {
        for (Marker marker : mMarkers) {
            marker.onRemoved();
        }
        mMarkers.clear();
    }

    void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        Rect frame = getFrame();
        final CameraPosition camera = update.resolve(mCamera, frame.width(), frame.height(), getTileSize());
        mCamera = camera;
        // As on a device, the listener and the callback hear of the move after the call returns.
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(camera);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, getFrame(), getTileSize());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding.set(left, top, right, bottom);
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.setBackgroundColor(type == MAP_TYPE_SATELLITE ? 0xff35432e : 0xffe9e5dc);
    }

    /** No location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Called once, after the map view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (mLoaded) {
            mView.post(mNotifyLoaded);
        }
    }

    private final Runnable mNotifyLoaded = new Runnable() {
        @Override
        public void run() {
            OnMapLoadedCallback callback = mMapLoadedCallback;
            mMapLoadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        }
    };

    /** The adapter builds the window (or else its contents); nothing shows it. */
    void showInfoWindow(Marker marker) {
        if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
            mInfoWindowAdapter.getInfoContents(marker);
        }
    }

    /**
     * A tap at (x, y) of the map view goes to the nearest visible marker within the touch radius,
     * else to the map click listener. A marker click not consumed by the listener shows the
     * marker's info window and centres the camera on it.
     */
    private void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker nearest = null;
        double nearestDistance = TOUCH_RADIUS_DP * getDensity();
        for (Marker marker : mMarkers) {
            if (!marker.isVisible()) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(nearest)) {
                nearest.showInfoWindow();
                changeCamera(CameraUpdateFactory.newLatLng(nearest.getPosition()), null);
            }
        } else if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** The part of the map view inside the padding; the display's size stands in before layout. */
    private Rect getFrame() {
        int width = mView.getWidth();
        int height = mView.getHeight();
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new Rect(mPadding.left, mPadding.top, width - mPadding.right, height - mPadding.bottom);
    }

    private float getDensity() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private float getTileSize() {
        return TILE_SIZE_DP * getDensity();
    }

    /** The map's view: a plain background that reports taps and its first layout. */
    private class MapView extends View {
        private final int mTouchSlop;
        private boolean mDown;
        private float mDownX, mDownY;
        private float mTapX = Float.NaN, mTapY = Float.NaN;

        MapView(Context context) {
            super(context);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!mLoaded && right > left && bottom > top) {
                mLoaded = true;
                post(mNotifyLoaded);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDown = true;
                    mDownX = event.getX();
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDown && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= mTouchSlop) {
                        mTapX = event.getX();
                        mTapY = event.getY();
                        performClick();
                    }
                    mDown = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDown = false;
                    break;
            }
            return true;
        }

        /** A click without a touch taps the centre of the view. */
        @Override
        public boolean performClick() {
            super.performClick();
            onTap(Float.isNaN(mTapX) ? getWidth() / 2f : mTapX, Float.isNaN(mTapY) ? getHeight() / 2f : mTapY);
            mTapX = Float.NaN;
            mTapY = Float.NaN;
            return true;
        }
    }
}
