// Stand-in for the Google Maps Android API's CameraUpdate: a camera move the stand-in map
// resolves against its current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    // Either a target with a zoom (NaN keeps the zoom), or bounds to fit with padding, into
    // width x height when given (else into the map).
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth, mHeight, mPadding;
    private final boolean mSized;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0, false);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding, boolean sized) {
        this(null, Float.NaN, bounds, width, height, padding, sized);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding,
                         boolean sized) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
        mSized = sized;
    }

    /**
     * Used by the stand-in map: the camera after this update, for a map whose area inside its
     * padding is width x height pixels and whose world is tileSize pixels wide at zoom 0.
     */
    public CameraPosition resolve(CameraPosition current, int width, int height, float tileSize) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, Float.isNaN(mZoom) ? current.zoom : clampZoom(mZoom));
        }
        if (mSized) {
            width = mWidth;
            height = mHeight;
        }
        double west = Projection.worldX(mBounds.southwest.longitude);
        double east = Projection.worldX(mBounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(mBounds.northeast.latitude);
        double south = Projection.worldY(mBounds.southwest.latitude);
        // The largest zoom at which the bounds fit; a single point gives the largest zoom.
        double zoom = Math.min(log2(Math.max(1, width - 2 * mPadding) / (tileSize * (east - west))),
                log2(Math.max(1, height - 2 * mPadding) / (tileSize * (south - north))));
        return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2),
                clampZoom((float) zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
