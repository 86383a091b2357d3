// Stand-in for the Google Maps Android API's Projection: a snapshot of the camera that turns
// positions into map-view pixels and back, in Web Mercator.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final Rect mFrame;
    private final double mScale;
    private final double mCenterX, mCenterY;

    /**
     * frame: the part of the map view inside its padding, whose centre shows the camera target;
     * tileSize: the width in pixels of the whole world at zoom 0.
     */
    public Projection(CameraPosition camera, Rect frame, float tileSize) {
        mFrame = frame;
        mScale = tileSize * Math.pow(2, camera.zoom);
        mCenterX = worldX(camera.target.longitude);
        mCenterY = worldY(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - mCenterX;
        // The shorter way round the world.
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = worldY(location.latitude) - mCenterY;
        return new Point((int) Math.round(mFrame.exactCenterX() + dx * mScale),
                (int) Math.round(mFrame.exactCenterY() + dy * mScale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(mCenterX + (point.x - mFrame.exactCenterX()) / mScale,
                mCenterY + (point.y - mFrame.exactCenterY()) / mScale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(
                fromScreenLocation(new Point(mFrame.left, mFrame.bottom)),
                fromScreenLocation(new Point(mFrame.right, mFrame.top))));
    }

    /** Longitude to the world's x in [0, 1), west to east. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the world's y in [0, 1], north to south. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
